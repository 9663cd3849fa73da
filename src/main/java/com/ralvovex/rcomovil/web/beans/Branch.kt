/*
 * Branch shown on the map. Its descripcion serves as the type used to filter markers, its name as
 * the title, and its address and phone as the two info lines.
 */
package com.ralvovex.rcomovil.web.beans

import com.google.android.gms.maps.model.LatLng
import com.ralvovex.rcomovil.ui.fragments.main.maps.CustomMapInfoWindow

/**
 * Sucursal de la red (/comando/sucursales); su descripcion es su categoria.
 */
class Branch(
    val id: Int,
    val nombre: String,
    val descripcion: String,
    val direccion: String,
    val telefono: String,
    val latitud: Double,
    val longitud: Double
) : CustomMapInfoWindow.CustomMapInfoItem {
    override fun getType(): String = descripcion
    override fun getTitle(): String = nombre
    override fun getSnippet1(): String = direccion
    override fun getSnippet2(): String = telefono
    override fun getLatLng(): LatLng = LatLng(latitud, longitud)
}
