/*
 * Room access to the business table, with the same reads, lookup by integer id,
 * replace-on-conflict inserts and deletes as the billing profile DAO.
 */
package com.ralvovex.rcomovil.database.daos

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralvovex.rcomovil.database.entities.Business

@Dao
interface BusinessDao {

    @get:Query("SELECT * FROM business")
    val all: List<Business>

    /**
     * Room re-runs this query and emits a new list whenever the business table changes.
     */
    @get:Query("SELECT * FROM business")
    val allLiveData: LiveData<List<Business>>

    @Query("SELECT * FROM business WHERE id=:businessId LIMIT 1")
    fun findById(businessId: Int): Business

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: Business)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: Collection<Business>)

    @Query("DELETE FROM business")
    fun deleteAll()

    @Delete
    fun delete(entity: Business)
}
