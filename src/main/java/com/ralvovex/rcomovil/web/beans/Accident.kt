/*
 * Road incident that plays three roles. It is a dashboard row, with message "tipo: descripcion",
 * action tramo and a date parsed from fecha. It is a map item filtered under ACCIDENTS, and it is
 * Parcelable, so the dashboard can hand it to the map fragment inside a Bundle.
 */
package com.ralvovex.rcomovil.web.beans

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import com.ralvovex.rcomovil.tools.DateUtils
import com.ralvovex.rcomovil.ui.fragments.main.maps.CustomMapInfoWindow
import java.util.Date

/**
 * Incidencia en la red (/comando/incidencias).
 */
class Accident(
    val id: Int,
    val tipo: String,
    val descripcion: String,
    val tramo: String,
    val fecha: String,
    val latitud: Double,
    val longitud: Double,
    val visible: Boolean
) : DashboardItemBean, CustomMapInfoWindow.CustomMapInfoItem, Parcelable {

    override fun getMessage(): String = "$tipo: $descripcion"
    override fun getAction(): String = tramo
    override fun getDate(): Date = DateUtils.getInstance().stringToDate(fecha, DateUtils.DATE_HOUR_PATTERN_JSON)
    override fun getItemType(): DashboardItemBean.ITEM_TYPE = DashboardItemBean.ITEM_TYPE.ACCIDENT
    override fun getLatLng(): LatLng = LatLng(latitud, longitud)
    override fun isVisible(): Boolean = visible

    /** Las incidencias se filtran en el mapa con la opcion de accidentes. */
    override fun getType(): String = ACCIDENTS
    override fun getTitle(): String = tipo
    override fun getSnippet1(): String = descripcion
    /**
     * For example, tramo "A" and fecha f give the second info line "A f".
     */
    override fun getSnippet2(): String = "$tramo $fecha"

    /**
     * The write order must match the reads in createFromParcel exactly. visible travels as the int
     * 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(tipo)
        parcel.writeString(descripcion)
        parcel.writeString(tramo)
        parcel.writeString(fecha)
        parcel.writeDouble(latitud)
        parcel.writeDouble(longitud)
        parcel.writeInt(if (visible) 1 else 0)
    }

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR gives Accident the static CREATOR field that Android's
     * Parcelable machinery looks up.
     */
    companion object CREATOR : Parcelable.Creator<Accident> {
        const val ACCIDENTS = "Accidentes"

        /**
         * Reads back in the same order writeToParcel wrote. The !! rely on the four strings having
         * been written from non-null properties.
         */
        override fun createFromParcel(parcel: Parcel): Accident = Accident(
            parcel.readInt(), parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
            parcel.readString()!!, parcel.readDouble(), parcel.readDouble(), parcel.readInt() == 1
        )

        override fun newArray(size: Int): Array<Accident?> = arrayOfNulls(size)
    }
}
