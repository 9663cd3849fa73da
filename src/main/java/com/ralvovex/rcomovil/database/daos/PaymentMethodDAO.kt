/*
 * Room access to the paymentmethod table: rows are read in full or observed, found by string key,
 * and replaced rather than rejected on insert.
 */
package com.ralvovex.rcomovil.database.daos

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralvovex.rcomovil.database.entities.PaymentMethod

@Dao
interface PaymentMethodDAO {
    @get:Query("SELECT * FROM paymentmethod")
    val all: List<PaymentMethod>

    @get:Query("SELECT * FROM paymentmethod")
    val allLiveData: LiveData<List<PaymentMethod>>

    @Query("SELECT * FROM paymentmethod WHERE `key`=:key LIMIT 1")
    fun findByKey(key: String): PaymentMethod

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: PaymentMethod)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: Collection<PaymentMethod>)

    /**
     * Clears every row, so a later insertAll can reload the catalog from scratch.
     */
    @Query("DELETE FROM paymentmethod")
    fun deleteAll()
}
