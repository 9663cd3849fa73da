/*
 * Shows a push notification only after a location is found: invoke asks MapsUtils for the current
 * location and, if it validates, reads the RemoteMessage from the intent and shows its
 * notification.
 */
package com.ralvovex.rcomovil.activities

import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.ralvovex.rcomovil.tools.MapsUtils
import com.ralvovex.rcomovil.tools.StringConstants

class PushNotificationAction(
    private val utils: MapsUtils,
    private val activity: MainActivity,
    private val intent: Intent
) : () -> Unit {

    override fun invoke() {
        utils.getCurrentLocation(activity) { location ->
            if (utils.validateLocation(activity, location)) {
                intent.getParcelableExtra<RemoteMessage>(StringConstants.MESSAGE_INTENT_DATA)?.let { message ->
                    val id = message.messageId?.hashCode() ?: 0
                    message.notification?.run {
                        activity.showNotification(id, title.orEmpty(), activity.getNotificationBody(this))
                    }
                }
            }
        }
    }
}
