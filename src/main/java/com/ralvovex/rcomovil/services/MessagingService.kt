/*
 * Receives push messages and passes those with a notification payload to in-app receivers through
 * a local broadcast. Data-only messages are logged only by sender and are not forwarded.
 */
package com.ralvovex.rcomovil.services

import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralvovex.rcomovil.tools.StringConstants

class MessagingService: FirebaseMessagingService() {

    companion object{
        private const val TAG = "MessagingService"
        const val LENGTH_BODY_COLLAPSE = 50

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        // Only messages with a notification part reach this block.
        remoteMessage.notification?.let {
            Log.i(TAG, "Message Notification Body: ${it.body}")
            Log.i(TAG, "Message Notification messageId: ${remoteMessage.messageId}")
            Log.i(TAG, "Message Notification data: ${remoteMessage.data}")
            // The whole RemoteMessage travels as a Parcelable extra, so receivers can read its
            // data map and message id as well as the notification.
            LocalBroadcastManager.getInstance(this.applicationContext)
                    .sendBroadcast(Intent(StringConstants.MESSAGE_INTENT_FILTER)
                            .putExtra(StringConstants.MESSAGE_INTENT_DATA, remoteMessage))
        }

    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The registration token itself is not written to the log
        Log.d(TAG, "onNewToken()")
    }

}
