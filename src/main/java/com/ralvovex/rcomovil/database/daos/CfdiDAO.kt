/*
 * Room access to the cfdi table: snapshot and observable reads, lookup by string key,
 * replace-on-conflict inserts and a full wipe.
 */
package com.ralvovex.rcomovil.database.daos

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralvovex.rcomovil.database.entities.Cfdi

@Dao
interface CfdiDAO {
    @get:Query("SELECT * FROM cfdi")
    val all: List<Cfdi>

    @get:Query("SELECT * FROM cfdi")
    val allLiveData: LiveData<List<Cfdi>>

    /**
     * Backticks quote the column name key so SQL reads it as an identifier.
     */
    @Query("SELECT * FROM cfdi WHERE `key`=:key LIMIT 1")
    fun findByKey(key: String): Cfdi

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: Cfdi)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: Collection<Cfdi>)

    @Query("DELETE FROM cfdi")
    fun deleteAll()
}
