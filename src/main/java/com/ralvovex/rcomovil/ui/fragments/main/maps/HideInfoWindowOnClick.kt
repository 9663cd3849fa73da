/*
 * Stateless singleton listener that closes a marker's info window whenever that window is clicked.
 */
package com.ralvovex.rcomovil.ui.fragments.main.maps

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

internal object HideInfoWindowOnClick : GoogleMap.OnInfoWindowClickListener {
    override fun onInfoWindowClick(marker: Marker) {
        marker.hideInfoWindow()
    }
}
