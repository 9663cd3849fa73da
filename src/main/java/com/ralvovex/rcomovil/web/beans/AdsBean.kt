/*
 * RCO message shown in the dashboard list, with its title as the action beside the date. It has no
 * location, because getLatLng gives null, and it is always visible.
 */
package com.ralvovex.rcomovil.web.beans

import com.google.android.gms.maps.model.LatLng
import com.ralvovex.rcomovil.tools.DateUtils
import java.util.Date

/**
 * Mensaje de RCO para los usuarios (/comando/mensajes).
 */
class AdsBean(val id: Int, val titulo: String, val mensaje: String, val fecha: String) : DashboardItemBean {
    override fun getMessage(): String = mensaje
    override fun getAction(): String = titulo
    override fun getDate(): Date = DateUtils.getInstance().stringToDate(fecha, DateUtils.DATE_HOUR_PATTERN_JSON)
    override fun getItemType(): DashboardItemBean.ITEM_TYPE = DashboardItemBean.ITEM_TYPE.ADS
    override fun getLatLng(): LatLng? = null
    override fun isVisible(): Boolean = true
}
