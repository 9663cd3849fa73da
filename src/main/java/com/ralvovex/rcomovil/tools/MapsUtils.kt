/*
 * Helpers around Google Maps and location on Android: wrapping a map-ready lambda, requesting
 * fine-location permission, reading the last known location, reverse-geocoding a position and
 * checking whether it falls inside polygons bundled in the app's assets. The permission flow
 * starts in enableMyLocation, and the activity's permission result is routed back through
 * onRequestPermissionsResult, which either re-enters enableMyLocation or keeps prompting. Results
 * are delivered through callbacks, which are skipped rather than given null or error values when
 * something fails. A single shared instance is used because the constructor is private.
 */
package com.ralvovex.rcomovil.tools

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.maps.GeoApiContext
import com.google.maps.GeocodingApi
import com.google.maps.android.PolyUtil
import com.google.maps.model.GeocodingResult
import com.google.maps.model.LatLng
import com.ralvovex.rcomovil.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

class MapsUtils private constructor() {

    companion object {

        const val ZOOM_DEFAULT = 13.5F

        const val PADDING_ZOOM_DEFAULT = 125

        @JvmField
        val instance = MapsUtils()

        fun getInstance() = instance

    }


    fun getOnMapReadyCallback(onMapReady: (map: GoogleMap) -> Unit): OnMapReadyCallback {
        return OnMapReadyCallback {
            onMapReady(it)
        }
    }

    fun enableMyLocation(
        activity: Activity?,
        onPermissionGranted: () -> Unit) {
        // With a null activity nothing is requested and onPermissionGranted is never called.
        activity?.let { current ->
            CheckAppPermmisions.checkPermission(current, onPermissionGranted, CheckAppPermmisions.MAPS_PERMISSION_CODE,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }

    fun getCurrentLocation(activity: Activity?, onGetLocation: (location: Location) -> Unit) {
        activity?.let { current ->
            try {
                val client: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(current)
                // Uses the last cached fix; onGetLocation runs only when the task succeeds with a
                // non-null location, so it may never be called.
                client.lastLocation
                    .addOnSuccessListener { location: Location? ->
                        location?.let { onGetLocation(it) }
                    }
            } catch (e: Exception) {
                Log.e(javaClass.simpleName, "Current Location", e)
            }
        }
    }

    fun getMyAddress(
        location: Location,
        googleMapsKey: String,
        onGetDirection: (address: Array<GeocodingResult>) -> Unit
    ) {
        try {
            // await() blocks the calling thread until the reverse-geocoding response arrives; any
            // failure is logged and onGetDirection is not called.
            val result = GeocodingApi.newRequest(getGeoContext(googleMapsKey))
                .latlng(LatLng(location.latitude, location.longitude))
                .await()

            onGetDirection(result)

        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "GeocodingApi", e)
        }
    }

    private fun getGeoContext(googleMapsKey: String): GeoApiContext {
        // A new context is built per request, limited to 10 queries per second with a 30-second
        // connect timeout and 10-second read and write timeouts.
        return GeoApiContext().setQueryRateLimit(10).setApiKey(googleMapsKey)
            .setConnectTimeout(30, TimeUnit.SECONDS).setReadTimeout(10, TimeUnit.SECONDS)
            .setWriteTimeout(10, TimeUnit.SECONDS)
    }

    fun onRequestPermissionsResult(activity: Activity?, grantResults: IntArray, onPermissionGranted: () -> Unit) {
        activity?.let { current ->
            if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                enableMyLocation(current, onPermissionGranted)
            } else {
                // The dialog cannot be cancelled and its only button asks again, so a denial loops
                // back into the permission request.
                AlertDialog.Builder(current)
                    .setMessage(R.string.message_current_location_permission)
                    .setPositiveButton(R.string.grant_permission) { _, _ ->
                        enableMyLocation(current, onPermissionGranted)
                    }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    fun validateLocation(context: Context, location: Location?): Boolean {
        var response = false

        location?.let { current ->

            try {
                val assets = context.assets
                assets?.let {
                    // The asset is re-read and parsed on every call; each inner list is one
                    // polygon of map coordinates.
                    assets.open("polyline.json")?.use { inputStream ->
                        val polyLineList: List<List<com.google.android.gms.maps.model.LatLng>> = Gson().fromJson(
                            BufferedReader(
                            InputStreamReader(inputStream)
                        ), object : TypeToken<List<List<com.google.android.gms.maps.model.LatLng>>>() {}.type)

                        // Checks every polygon without stopping early; one geodesic match is
                        // enough to return true.
                        polyLineList.forEach { list ->
                            val contain = PolyUtil.containsLocation(
                                com.google.android.gms.maps.model.LatLng(current.latitude, current.longitude),
                                list,
                                true
                            )

                            if (contain) {
                                response = true
                            }
                        }

                    }
                }
            } catch (e: Exception) {
                // A missing asset or malformed JSON lands here and leaves the result false, as
                // does a null location.
                Log.e("error test", e.message, e)
            }

        }


        return response
    }

}
