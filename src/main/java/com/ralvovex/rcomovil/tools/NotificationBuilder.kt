/*
 * Builds and posts notifications on one fixed channel. Creating an instance registers that channel
 * on API 26 and later, so it exists before any show call. Both public show methods start from a
 * shared private builder. That builder sets the icons, titles, minimum priority, tap intent and
 * auto-cancel. One show method then adds an action with expandable text, and the other adds a
 * caller-given style, before posting under the given id.
 */
package com.ralvovex.rcomovil.tools

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ralvovex.rcomovil.R

class NotificationBuilder(private val context: Context) {

    /**
     * Runs for every new instance, so the channel is registered before any notification is posted.
     */
    init {
        createNotificationChannel()
    }

    private fun initNotification(
            @DrawableRes smallIcon: Int, @DrawableRes largeIcon: Int,
            title: String, contenTitle: String, intent: PendingIntent?): NotificationCompat.Builder {

        // PRIORITY_MIN only affects devices below API 26; from API 26 the channel's
        // IMPORTANCE_DEFAULT applies instead. The large icon bitmap is decoded from the resource
        // on every build.
        return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(contenTitle)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, largeIcon))
    }

    private fun initNotification(
            @DrawableRes smallIcon: Int, @DrawableRes largeIcon: Int,
            title: String, contenTitle: String, intent: PendingIntent?,
            action: NotificationCompat.Action): NotificationCompat.Builder {
        // Adds the action on top of the base builder, so both variants keep the same defaults.
        return initNotification(smallIcon, largeIcon, title, contenTitle, intent).addAction(action)
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            val name = context.getString(R.string.channel_name)
            val description = context.getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)
            // getSystemService can return null, in which case no channel is registered.
            notificationManager?.createNotificationChannel(channel)
        }
    }

    fun showNotification(notificationId: Int,
                         @DrawableRes iconId: Int,
                         @DrawableRes largeIcon: Int,
                         title: String,
                         contenTitle: String,
                         intent: PendingIntent? = null,
                         action: NotificationCompat.Action
    ) {
        NotificationManagerCompat.from(context).apply {
            // The body text is also set as BigTextStyle, so long messages can expand instead of
            // being cut to one line. Posting again with the same notificationId replaces the
            // notification already shown under that id.
            notify(notificationId, initNotification(iconId, largeIcon, title, contenTitle, intent, action)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(contenTitle))
                    .build())
        }
    }

    fun showNotification(notificationId: Int,
                         @DrawableRes iconId: Int,
                         @DrawableRes largeIcon: Int,
                         title: String,
                         contenTitle: String,
                         style: NotificationCompat.Style,
                         intent: PendingIntent? = PendingIntent.getActivity(context, 0, Intent(), 0)
    ) {
        NotificationManagerCompat.from(context).apply {
            // The caller's style replaces any default style; the same notificationId again
            // replaces the shown notification.
            notify(notificationId, initNotification(iconId, largeIcon, title, contenTitle, intent)
                    .setStyle(style)
                    .build())
        }
    }

    companion object {

        private const val CHANNEL_ID = "RCO"
    }

}
