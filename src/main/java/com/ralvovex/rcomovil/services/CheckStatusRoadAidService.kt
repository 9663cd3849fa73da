/*
 * Polls a remote service until one road-aid request stored on the device is reported closed. The
 * request id arrives as an intent extra and is kept in roadAidId so the response listener can
 * match it. Polling starts only when the local record's status is OPEN. On each response the
 * service saves the closed request and broadcasts its id; if the request is still open it checks
 * again five minutes later, and an empty list clears the local table.
 */
package com.ralvovex.rcomovil.services

import android.app.IntentService
import android.content.Intent
import android.os.Handler
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.ralvovex.rcomovil.database.entities.RoadAid
import com.ralvovex.rcomovil.database.repositories.RoadAidRepository
import com.ralvovex.rcomovil.tools.IncidentStatus
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.web.beans.RoadAidBean
import com.ralvovex.rcomovil.web.controllers.RoadAidController
import java.util.concurrent.TimeUnit

class CheckStatusRoadAidService : IntentService(StringConstants.ROAD_AID_SERVICE_NAME) {

    private var roadAidId = 0
    /**
     * Five minutes as milliseconds (300000), used as the delay between polls.
     */
    private val waitTime = TimeUnit.MINUTES.toMillis(5)



    override fun onHandleIntent(intent: Intent?) {
        intent?.let {
            // A missing extra gives id 0.
            roadAidId = it.getIntExtra(StringConstants.ROAD_AID_INTENT_DATA, 0)
            val rodaAidRepository = applicationContext?.let { context ->
                RoadAidRepository(context)
            }
            rodaAidRepository?.getRoadAidById(roadAidId)?.let { roadAid ->
                if(roadAid.status == IncidentStatus.OPEN.toString()){
                    updateRoadAid()
                }
            }
        }

    }


    fun updateRoadAid(){
        RoadAidController.getInstance().getRoadAidRequest(applicationContext, onResponse())
    }

    private fun onResponse(): Response.Listener<RoadAidBean.GetResponse> {
        return Response.Listener<RoadAidBean.GetResponse> {
            if(it.solicitudes_auxilio.isNotEmpty()){
                // If the list has entries but none matches roadAidId, nothing further runs and
                // polling ends.
                val roadAidResponse = it.solicitudes_auxilio.find { roadAidResponse -> roadAidResponse.IdSolicitud == roadAidId }
                roadAidResponse?.let {roadAid ->
                    if(roadAid.Estatus == IncidentStatus.CLOSE.toString()){
                        val rodaAidRepository = applicationContext?.let { context ->
                            RoadAidRepository(context)
                        }
                        rodaAidRepository?.insertRoadAid(RoadAid(roadAid))

                        // Sends the closed request's id to local receivers registered for this
                        // filter.
                        LocalBroadcastManager.getInstance(this@CheckStatusRoadAidService).sendBroadcast(Intent(StringConstants.ROAD_AID_INTENT_FILTER).putExtra(StringConstants.ROAD_AID_INTENT_DATA, roadAid.IdSolicitud))

                        stopSelf()

                    }else{
                        Log.d(this.javaClass.simpleName, "waiting ...................")
                        // Schedules the same controller request again, so the loop keeps going
                        // until a closed status or an empty list stops it.
                        Handler().postDelayed({updateRoadAid()},waitTime)
                    }
                }
            }else{
                // An empty list is read as "no open requests on the server", so every locally
                // stored road-aid row is removed.
                val rodaAidRepository = RoadAidRepository(this)
                rodaAidRepository.cleanRoadAidTable()
                stopSelf()
            }
        }
    }
}
