/*
 * Room access to the roadaid table, with status filters and single-row deletes by id.
 */
package com.ralvovex.rcomovil.database.daos

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralvovex.rcomovil.database.entities.RoadAid

@Dao
interface RoadAidDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: RoadAid)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entityList: Collection<RoadAid>)

    /**
     * Only rows whose status is exactly ABIERTO or EN CURSO are emitted, and the LiveData
     * refreshes as the table changes.
     */
    @Query("SELECT T1.* FROM roadaid AS T1 WHERE T1.status='ABIERTO' OR T1.status='EN CURSO' ")
    fun getRoadAidOpen(): LiveData<List<RoadAid>>

    @Query("SELECT * FROM roadaid WHERE id=:id LIMIT 1")
    fun findById(id: Int): RoadAid

    /**
     * LIKE lets the caller pass wildcards, e.g. %CURSO% matches EN CURSO.
     */
    @Query("SELECT * FROM roadaid WHERE status LIKE :status")
    fun findByStatus(status: String): List<RoadAid>

    @Query("DELETE FROM roadaid")
    fun deleteAll()

    @Query("DELETE FROM roadaid WHERE id=:roadAidId")
    fun deleteById(roadAidId: Int)
}
