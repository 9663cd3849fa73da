/*
 * Runs as a no-argument function that fetches the current location and sets the activity's user
 * property from its validated form. It saves user data only when asked.
 */
package com.ralvovex.rcomovil.activities

import com.ralvovex.rcomovil.tools.MapsUtils
import com.ralvovex.rcomovil.tools.StringConstants

class SaveUserHistoryAction(
    private val utils: MapsUtils,
    private val activity: MainActivity
) : () -> Unit {

    override fun invoke() {
        utils.getCurrentLocation(activity) { location ->
            activity.setUserProperty(utils.validateLocation(activity.applicationContext, location))
            // A missing extra defaults to false, so saving happens only on request.
            if (activity.intent.getBooleanExtra(StringConstants.SAVE_USER_DATA, false)) {
                activity.saveUserData(location)
            }
        }
    }
}
