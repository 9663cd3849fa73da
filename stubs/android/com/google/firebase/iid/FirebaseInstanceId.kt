// Plain stand-in for Firebase's instance id, which needs Google's servers: the push token is made
// on the device the first time it is asked for and kept in the device's preferences.
package com.google.firebase.iid

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstanceIdResult(val id: String, val token: String)

class FirebaseInstanceId private constructor() {
    val instanceId: Task<InstanceIdResult>
        get() {
            val context = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
            val preferences = context.getSharedPreferences("firebase-iid", Context.MODE_PRIVATE)
            val token = preferences.getString("token", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("token", it).apply() }
            return Tasks.forResult(InstanceIdResult(token.substringBefore('-'), token))
        }

    companion object {
        private val instance = FirebaseInstanceId()

        fun getInstance() = instance
    }
}
