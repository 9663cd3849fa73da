/*
 * Handles the result of a Firebase instance-ID request for MainActivity. If the request failed, it
 * only logs a warning and sends nothing. On success it builds a UserHistory from the stored user's
 * api_token, the captured location's coordinates, the platform string "android" and the returned
 * token. It then posts that record through ManagerUserController, logging the response under the
 * activity's class name and passing errors to SaveUserErrorListener.
 */
package com.ralvovex.rcomovil.activities

import android.location.Location
import android.util.Log
import com.android.volley.Response
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.web.beans.UserHistory
import com.ralvovex.rcomovil.web.beans.UserHistoryBean
import com.ralvovex.rcomovil.web.controllers.ManagerUserController

class SaveUserDataCompleteListener(
    private val activity: MainActivity,
    private val location: Location
) : OnCompleteListener<InstanceIdResult> {

    override fun onComplete(task: Task<InstanceIdResult>) {
        if (!task.isSuccessful) {
            Log.w("TOKEN", "getInstanceId failed", task.exception)
            return
        }
        // The safe call on task.result means a null token can still be sent even when the task
        // succeeded.
        ManagerUserController.getInstance()
            .saveUserHistory(
                activity,
                UserHistory(
                    PreferenceManager(activity.applicationContext).user.api_token,
                    location.latitude,
                    location.longitude,
                    "android",
                    task.result?.token
                ),
                Response.Listener<UserHistoryBean.PostResponse> {
                    Log.i(
                        activity::class.java.simpleName,
                        "saveUserResponse(response= $it)"
                    )
                },
                SaveUserErrorListener
            )
    }
}
