/*
 * Room access to the waytopay table: snapshot and observable reads, replace-on-conflict inserts
 * and a full wipe, with no lookup of a single row.
 */
package com.ralvovex.rcomovil.database.daos

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralvovex.rcomovil.database.entities.WayToPay

@Dao
interface WayToPayDAO {
    @get:Query("SELECT * FROM waytopay")
    val all: List<WayToPay>

    @get:Query("SELECT * FROM waytopay")
    val allLiveData: LiveData<List<WayToPay>>

    /**
     * A row with an existing primary key is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(wayToPay: WayToPay)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: Collection<WayToPay>)

    @Query("DELETE FROM waytopay")
    fun deleteAll()
}
