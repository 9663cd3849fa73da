/*
 * Callback that records a received Location on the map fragment, then animates the fragment's map
 * camera with the update the fragment builds for it.
 */
package com.ralvovex.rcomovil.ui.fragments.main.maps

import android.location.Location

internal class CurrentLocationAction(private val handler: MapReadyHandler) : (Location) -> Unit {

    override fun invoke(location: Location) {
        handler.fragment.mLocation = location
        /** Moves the camera to the current location **/
        handler.fragment.googleMap.animateCamera(handler.fragment.getCameraUpdate(location))
    }
}
