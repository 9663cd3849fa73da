/*
 * Runs a callback only when every listed runtime permission is already granted; otherwise it asks
 * for all of them under the given request code, and the activity must handle the result itself.
 */
package com.ralvovex.rcomovil.tools

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object CheckAppPermmisions {

    const val MAPS_PERMISSION_CODE = 200
    const val WRITE_PERMISSION_CODE = 300
    const val LOCATION_PERMISSION_CODE = 400
    const val CALL_PHONE_PERMISSION_CODE = 500
    const val CAMERA_PERMISSION_CODE = 600


    fun checkPermission(
            activity: Activity?,
            listener: () -> Unit,
            response: Int,
            vararg permissions: String) {

        // A null activity does nothing: no request is made and the listener is not called.
        activity?.let { activity ->
            var requestPermission = false

            permissions.forEach { permission ->
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermission = true
                }
            }

            if (requestPermission) {
                // All listed permissions are requested, including any already granted.
                ActivityCompat.requestPermissions(activity, permissions, response)
            } else {
                listener()
            }
        }
    }
}
