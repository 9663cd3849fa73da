// Plain stand-in for the Google Maps renderer, which needs Google Play services on the device.
// The fragment hands its map to the callback; the map draws nothing and keeps what the app sets
// on it (markers, camera, map type, traffic, my-location, UI settings, listeners, info-window
// adapter) so that a run can see what the app drew.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}

open class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    /**
     * Returns an empty FrameLayout, so nothing is drawn, unlike Google Maps, whose fragment
     * renders the map.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

class UiSettings {
    var isCompassEnabled = false
    var isMapToolbarEnabled = false
    var isMyLocationButtonEnabled = false
}

class CameraUpdate(val target: LatLng, val zoom: Float?)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)

    /**
     * Ignores padding and sets no zoom, keeping only the center, while the real update fits the
     * whole bounds in view.
     */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(bounds.center, null)
}

class GoogleMap {
    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_TERRAIN = 3
    }

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker?): View?
        fun getInfoContents(marker: Marker?): View?
    }

    fun interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)
    }

    val markers = mutableListOf<Marker>()
    val uiSettings = UiSettings()
    var mapType = MAP_TYPE_NORMAL
    var isTrafficEnabled = false
    var isMyLocationEnabled = false
    var cameraPosition: CameraUpdate? = null
        private set
    var infoWindowAdapter: InfoWindowAdapter? = null
        private set
    var onInfoWindowClickListener: OnInfoWindowClickListener? = null
        private set
    var onCameraMoveStartedListener: OnCameraMoveStartedListener? = null
        private set

    fun addMarker(options: MarkerOptions): Marker = Marker(options).also { markers.add(it) }

    fun clear() = markers.clear()

    fun animateCamera(update: CameraUpdate) {
        // Passes reason 0, which matches none of the real REASON_ constants (1 to 3).
        onCameraMoveStartedListener?.onCameraMoveStarted(0)
        cameraPosition = update
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter) {
        infoWindowAdapter = adapter
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener) {
        onInfoWindowClickListener = listener
    }

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) {
        onCameraMoveStartedListener = listener
    }
}
