package com.ralvovex.rcomovil.web.beans

import com.google.android.gms.maps.model.LatLng
import java.util.Date

/**
 * Elemento de las listas del dashboard: incidencias, auxilios viales y mensajes de RCO.
 */
interface DashboardItemBean {
    enum class ITEM_TYPE { ROAD_AID, ACCIDENT, ADS }

    fun getMessage(): String
    fun getAction(): String
    fun getDate(): Date
    fun getItemType(): ITEM_TYPE
    fun getLatLng(): LatLng?
    fun isVisible(): Boolean
}
