/*
 * Declares the Room queries for the billingprofile table: two unfiltered reads (one a snapshot,
 * one observable), a lookup by id, replace-on-conflict inserts and deletes.
 */
package com.ralvovex.rcomovil.database.daos

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralvovex.rcomovil.database.entities.BillingProfile

@Dao
interface BillingProfileDAO {
    @get:Query("SELECT * FROM billingprofile")
    val all: List<BillingProfile>

    @get:Query("SELECT * FROM billingprofile")
    val allLiveData: LiveData<List<BillingProfile>>

    @Query("SELECT * FROM billingprofile WHERE id=:id LIMIT 1")
    fun findById(id: Int): BillingProfile

    /**
     * REPLACE means a profile whose id already exists overwrites the stored row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: BillingProfile)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: Collection<BillingProfile>)

    @Query("DELETE FROM billingprofile")
    fun deleteAll()

    @Delete
    fun delete(entity: BillingProfile)
}
