/*
 * Room entity for a road assistance request, made from a RoadAidResponse or from raw values. The
 * constructor also parses the stored date text into a Date that is never written to the table.
 * Equality uses only id, so two requests with the same id compare equal whatever their status.
 */
package com.ralvovex.rcomovil.database.entities

import android.annotation.SuppressLint
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.ralvovex.rcomovil.tools.DateUtils
import com.ralvovex.rcomovil.web.beans.RoadAidResponse
import java.util.Date

@Entity(tableName = "roadaid")
@SuppressLint("ParcelCreator")
class RoadAid {

    @PrimaryKey
    val id: Int

    @ColumnInfo(name = "idUser")
    val idUsuario: Int

    @ColumnInfo(name = "latitude")
    val latitude: Double

    @ColumnInfo(name = "longitude")
    val longitude: Double

    @ColumnInfo(name = "date")
    val date: String

    /**
     * The only mutable field, so a request's status can change in place.
     */
    @ColumnInfo(name = "status")
    var status: String

    @ColumnInfo(name = "roadaid_type")
    val roadAidType: Int

    @Ignore
    @ColumnInfo(name = "dateObject")
    val formatDate: Date

    @Ignore
    constructor(bean: RoadAidResponse) : this(bean.IdSolicitud, bean.IdUsuario, bean.Latitud, bean.Longitud, bean.Fecha, bean.Estatus, bean.TipoAsistencia)

    /**
     * Room can build loaded rows through this constructor too, so formatDate is derived on every
     * load.
     */
    constructor(id: Int, idUsuario: Int, latitude: Double, longitude: Double, date: String, status: String, roadAidType: Int) {
        this.id = id
        this.idUsuario = idUsuario
        this.latitude = latitude
        this.longitude = longitude
        this.date = date
        this.status = status
        this.roadAidType = roadAidType
        // Runs after date is set and uses the JSON date-hour pattern.
        formatDate = DateUtils.instance.stringToDate(date, DateUtils.DATE_HOUR_PATTERN_JSON)
    }

    override fun equals(other: Any?): Boolean {
        return other is RoadAid && id == other.id
    }

    /**
     * Returning id keeps hashCode consistent with the id-only equals.
     */
    override fun hashCode(): Int {
        return id
    }
}
