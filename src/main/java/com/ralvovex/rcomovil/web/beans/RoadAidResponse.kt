/*
 * Presents a road-aid request as a DashboardItemBean for the dashboard. The message comes from the
 * upper-cased Estatus, the date is parsed from the Fecha string, the type is fixed to ROAD_AID,
 * the map point is built from Latitud and Longitud, and the item is always visible. Equality and
 * hashing use only IdUsuario and IdSolicitud.
 */
package com.ralvovex.rcomovil.web.beans

import com.google.android.gms.maps.model.LatLng
import com.ralvovex.rcomovil.tools.DateUtils
import java.util.Date
import java.util.Locale

class RoadAidResponse(val IdUsuario : Int, val Nombre: String, val Email: String, val Telefono: Long, val Latitud: Double, val Longitud: Double, val Fecha : String, val Estatus: String, val IdSolicitud: Int, val TipoAsistencia: Int, val TipoAsistenciaTexto: String) : DashboardItemBean {
    override fun getMessage(): String {
        return "Solicitud de auxilio vial\nEstatus: ${Estatus.toUpperCase(Locale.getDefault())}"
    }

    override fun getAction(): String = Estatus
    /**
     * Fecha is parsed again on every call, using the JSON date-hour pattern from DateUtils.
     */
    override fun getDate(): Date = DateUtils.getInstance().stringToDate(Fecha, DateUtils.DATE_HOUR_PATTERN_JSON)
    override fun getItemType(): DashboardItemBean.ITEM_TYPE = DashboardItemBean.ITEM_TYPE.ROAD_AID
    override fun getLatLng(): LatLng? = LatLng(Latitud, Longitud)
    override fun isVisible(): Boolean = true


    /**
     * TipoAsistencia and TipoAsistenciaTexto are left out of this text.
     */
    override fun toString(): String = "RoadAidResponse(IdUsuario=$IdUsuario, Nombre='$Nombre', Email='$Email', Telefono=$Telefono, Latitud=$Latitud, Longitud=$Longitud, Fecha='$Fecha', Estatus='$Estatus', IdSolicitud=$IdSolicitud)"

    /**
     * Two responses with the same IdUsuario and IdSolicitud are equal even if their Estatus or
     * position differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RoadAidResponse

        if (IdUsuario != other.IdUsuario) return false
        if (IdSolicitud != other.IdSolicitud) return false

        return true
    }

    /**
     * Uses the same two fields as equals, for example IdUsuario 2 and IdSolicitud 5 give
     * 31*2+5=67.
     */
    override fun hashCode(): Int {
        var result = IdUsuario
        result = 31 * result + IdSolicitud
        return result
    }
}
