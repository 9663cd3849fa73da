/*
 * Room data access for the vehicle brand and model table. It lists distinct brands in sorted
 * order, finds the models of one brand, and can clear and refill the table in bulk.
 */
package com.ralvovex.rcomovil.database.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralvovex.rcomovil.database.entities.VehiclesBrandModel

@Dao
interface VehiclesBrandModelDAO {
    @get:Query("SELECT DISTINCT brand FROM vehiclesbrandmodel ORDER BY brand ASC")
    val allBrands: List<String>

    /**
     * LIKE lets % and _ in brand act as wildcards, and SQLite matches ASCII letters regardless of
     * case. DISTINCT collapses duplicate models into one entry.
     */
    @Query("SELECT DISTINCT model FROM vehiclesbrandmodel WHERE brand LIKE :brand ORDER BY model ASC")
    fun getModelsByBrand(brand: String): List<String>

    /**
     * REPLACE overwrites a row whose key already exists instead of failing the batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: Collection<VehiclesBrandModel>)

    @Query("DELETE FROM VehiclesBrandModel")
    fun deleteAll()
}
