// Plain stand-in for the Google Maps model classes (see ../Maps.kt). LatLng keeps public fields,
// as android-maps-utils' PolyUtil and Gson read them.
package com.google.android.gms.maps.model

/**
 * The Maps LatLng clamps latitude to -90..90 and wraps longitude into -180..180, but this class
 * keeps both values exactly as given.
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    val center: LatLng
        get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng): Builder = apply { points.add(point) }

        fun build() = LatLngBounds(
            LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
            LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude })
        )
    }

    companion object {
        fun builder() = Builder()
    }
}

class BitmapDescriptor(val resourceId: Int)

object BitmapDescriptorFactory {
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }

    fun icon(descriptor: BitmapDescriptor): MarkerOptions = apply { icon = descriptor }
}

class Marker(val options: MarkerOptions) {
    var tag: Any? = null
    var isInfoWindowShown = false
        private set

    val position: LatLng? get() = options.position

    fun showInfoWindow() {
        isInfoWindowShown = true
    }

    fun hideInfoWindow() {
        isInfoWindowShown = false
    }
}
