package com.ralvovex.rcomovil.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import com.google.gson.annotations.SerializedName

/**
 * Marca y modelo de vehiculo del catalogo /comando/vehiculos.
 */
@Entity(primaryKeys = ["brand", "model"], tableName = "vehiclesbrandmodel")
data class VehiclesBrandModel(
    @ColumnInfo(name = "brand") @SerializedName("marca") val brand: String,
    @ColumnInfo(name = "model") @SerializedName("modelo") val model: String
)
