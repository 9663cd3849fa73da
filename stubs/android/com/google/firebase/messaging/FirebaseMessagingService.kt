// Plain stand-in for Firebase Cloud Messaging, whose delivery needs Google's servers and Play
// services: an Android service whose onMessageReceived the host (or a run) calls with a message.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(p0: String) {}
}

class RemoteMessage(
    val notification: Notification?,
    val messageId: String?,
    val data: Map<String, String>,
    val from: String? = null
) : Parcelable {
    class Notification(val title: String?, val body: String?)

    constructor(title: String?, body: String?, messageId: String?, data: Map<String, String>) :
        this(Notification(title, body), messageId, data)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(notification?.title)
        parcel.writeString(notification?.body)
        parcel.writeString(messageId)
        parcel.writeString(from)
        parcel.writeInt(data.size)
        data.forEach { (key, value) -> parcel.writeString(key); parcel.writeString(value) }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<RemoteMessage> {
        override fun createFromParcel(parcel: Parcel): RemoteMessage {
            // After a parcel round trip this always yields a Notification, even one whose title
            // and body are null. Firebase's getNotification gives null for data-only messages.
            val notification = Notification(parcel.readString(), parcel.readString())
            val messageId = parcel.readString()
            val from = parcel.readString()
            val data = (0 until parcel.readInt()).associate { parcel.readString()!! to parcel.readString()!! }
            return RemoteMessage(notification, messageId, data, from)
        }

        override fun newArray(size: Int): Array<RemoteMessage?> = arrayOfNulls(size)
    }
}
