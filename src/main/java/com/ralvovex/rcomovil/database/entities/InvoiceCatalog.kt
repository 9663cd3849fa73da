/*
 * Open base for catalog rows, mapping Room columns and the JSON names clave and nombre onto id,
 * key and name.
 */
package com.ralvovex.rcomovil.database.entities

import androidx.room.ColumnInfo
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class InvoiceCatalog(@field:PrimaryKey @field:ColumnInfo(name = "id") @field:SerializedName("id")
                          var id: Int,
                          @field:ColumnInfo(name = "key") @field:SerializedName("clave")
                          var key: String,
                          @field:ColumnInfo(name = "name") @field:SerializedName("nombre")
                          var name: String) : Serializable {

    /**
     * Equality uses only id and the exact runtime class: two objects with id 3 but different names
     * are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as InvoiceCatalog

        if (id != other.id) return false

        return true
    }

    /**
     * Hashing by id keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int = id

    override fun toString(): String = name
}
