/*
 * Shows a roadside-assistance screen: a map centred on the device's position with its coordinates
 * and reverse-geocoded address, three buttons that collect vehicle details, open the dialer and
 * post an aid request, and a cancel control. The local RoadAid table is the shared state. An OPEN
 * row blocks new requests, makes the cancel group visible and supplies the id used for cancelling.
 * A successful post stores the row, shows a notification and starts CheckStatusRoadAidService with
 * the request id. A successful cancel deletes the row, stops that service and cancels the
 * notification under the same id. Each view creation also refreshes the stored vehicle brand/model
 * catalogue when its hash changes.
 */
package com.ralvovex.rcomovil.ui.fragments.main.dashboard

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.android.volley.Response
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.activities.MainActivity
import com.ralvovex.rcomovil.database.AppDatabase
import com.ralvovex.rcomovil.database.entities.RoadAid
import com.ralvovex.rcomovil.database.repositories.RoadAidRepository
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.services.CheckStatusRoadAidService
import com.ralvovex.rcomovil.tools.CheckAppPermmisions
import com.ralvovex.rcomovil.tools.DateUtils
import com.ralvovex.rcomovil.tools.IncidentStatus
import com.ralvovex.rcomovil.tools.MapsUtils
import com.ralvovex.rcomovil.tools.NotificationBuilder
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.web.beans.RoadAidBean
import com.ralvovex.rcomovil.web.beans.RoadAidTypes
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.controllers.RoadAidController
import com.ralvovex.rcomovil.web.requests.VehicleBrandModelRequest
import org.jetbrains.anko.doAsync
import java.io.IOException
import java.util.Locale
import java.util.NoSuchElementException

class RoadAidFragment : Fragment() {
    /**
     * Stays null until the async map callback fires, so every use goes through safe calls.
     */
    internal var googleMap: GoogleMap? = null
    /**
     * Shared helper for the map-ready callback, current-location lookups and permission results.
     */
    internal val mapUtils = MapsUtils.getInstance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Runs on every view creation, before inflation; requireContext is valid here because
        // onCreateView only runs while the fragment is attached.
        initDBVehicles()
        return inflater.inflate(R.layout.road_aid_fragment, container, false)
    }

    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        super.onViewCreated(root, savedInstanceState)

        if (!isAdded) return
        // The cast throws if the layout has no SupportMapFragment under this id.
        val mapFragment =
            childFragmentManager.findFragmentById(
                R.id.roadAidMap
            ) as SupportMapFragment
        // The location lookup is started only after the map is stored, so its callback has a map
        // whose camera it can move.
        mapFragment.getMapAsync(mapUtils.getOnMapReadyCallback { googleMap: GoogleMap ->
            this.googleMap = googleMap
            this.googleMap?.mapType = GoogleMap.MAP_TYPE_TERRAIN
            getMyLocation()
        })

        root.findViewById<FloatingActionButton>(
            R.id.btnCall
        ).setOnClickListener {
            // All three buttons take the same dialog-then-send path; only the RoadAidTypes value
            // differs.
            requestVehicleInfo(RoadAidTypes.SOS)
        }

        root.findViewById<FloatingActionButton>(
            R.id.btnGrua
        ).setOnClickListener {
            requestVehicleInfo(RoadAidTypes.GRUA)
        }

        root.findViewById<FloatingActionButton>(
            R.id.btnService
        ).setOnClickListener {
            requestVehicleInfo(RoadAidTypes.SERVICE)
        }

        root.findViewById<TextView>(
            R.id.btnCancel
        ).setOnClickListener{
            activity?.also {activity ->
                try{
                    // first() throws NoSuchElementException when no OPEN row exists, which the
                    // catch below handles.
                    val roadAidId = RoadAidRepository(activity)
                            .getRoadAidByStatus(IncidentStatus.OPEN)
                            .first().id!!
                    // Both listeners receive the id so that either outcome can delete the matching
                    // local row.
                    RoadAidController.getInstance().deleteRoadAidRequest(
                        activity,
                        roadAidId,
                        onCancelRoadAidSuccess(activity, roadAidId),
                        onCancelRoadAidFail(activity, roadAidId)
                    )
                }catch (e: NoSuchElementException){
                    // With no OPEN row there is nothing to cancel on the server, so the whole
                    // table is cleared and the cancel group hidden to return the screen to its
                    // idle state.
                    Log.e(javaClass.simpleName, "Cancel request", e)
                    RoadAidRepository(activity).cleanRoadAidTable().apply {
                        requireView().findViewById<Group>(R.id.group)
                            .apply {
                                visibility = View.GONE
                            }
                    }
                }

            }

        }

        // Restores the cancel group when an OPEN row survives from an earlier request, for example
        // after the fragment is recreated.
        val openIncidents = RoadAidRepository(requireContext()).getRoadAidByStatus(IncidentStatus.OPEN.toString())
        if(openIncidents.isNotEmpty()){
            requireView().findViewById<Group>(R.id.group)
                .apply {
                    visibility = View.VISIBLE
                }
        }
    }

    private fun requestVehicleInfo(type: RoadAidTypes) {
        // The dialog's callback receives the entered vehicle info; the dialer opens first and the
        // request is sent afterwards.
        val alertDialogBuilder = VehicleInfoAlertBuilder(requireContext(), requireView() as ViewGroup) { info ->
            callEmergency()
            sendRoadAidInfo(type, info)
        }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Parses the error body as a map of maps of string lists; only when the "message" map holds an
     * "id" key is the local row deleted and the group hidden, otherwise local state stays as it
     * was so the user can try again.
     */
    private fun onCancelRoadAidFail(activity: FragmentActivity, roadAidId: Int) =
        Response.ErrorListener { volleyError ->
            volleyError.networkResponse.let {
                val jsonResponse = GSONRequest.networkResponseToString(it)
                // A TypeToken is needed because the nested generic type is erased at runtime and
                // Gson could not rebuild it from a plain class.
                val type = object : TypeToken<Map<String, Map<String, ArrayList<String>>>>() {}.type
                val jsonObj =
                    Gson().fromJson<Map<String, Map<String, ArrayList<String>>>>(
                        jsonResponse,
                        type
                    )
                jsonObj?.let {
                    if (jsonObj["message"]?.get("id") != null) {
                        RoadAidRepository(activity).deleteRoadAidById(roadAidId)
                        requireView().findViewById<Group>(R.id.group)
                            .apply {
                                visibility = View.GONE
                            }
                    }
                }
            }
        }

    /**
     * On a confirmed cancel, the UI, the local row, the polling service and the notification are
     * all cleared for this request id.
     */
    private fun onCancelRoadAidSuccess(activity: Activity, roadAidId: Int) =
        Response.Listener<Map<String, Map<String, Array<String>>>> { response ->
            requireView().findViewById<Group>(R.id.group)
                .apply {
                    visibility = View.GONE
                }
            Toast.makeText(
                context,
                response["message"].toString(),
                Toast.LENGTH_SHORT
            ).show()
            RoadAidRepository(activity).deleteRoadAidById(roadAidId)
            // Stopping by class ends the service started in startCheckService, whichever request
            // it was polling.
            activity.stopService(Intent(activity, CheckStatusRoadAidService::class.java))
            val notificationManager = activity
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(roadAidId)
        }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; a SecurityException is logged,
     * not shown. Also re-run after the call permission result.
     */
    private fun callEmergency() {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse("tel: 5550100100")
                )
            )
        } catch (e: SecurityException) {
            Log.e(javaClass.simpleName, "Call Intent", e)
        }
    }

    /**
     * Called when the map is ready and again after location permission is granted; enables the
     * my-location layer, then animates the camera to the fix at ZOOM_DEFAULT, shows its
     * coordinates and resolves an address.
     */
    internal fun getMyLocation() {
        activity?.also { fragmentActivity ->
            Log.e(javaClass.simpleName, "googleMap?.isMyLocationEnabled: " + this.googleMap?.isMyLocationEnabled)
            this.googleMap?.isMyLocationEnabled = true
            mapUtils.getCurrentLocation(fragmentActivity) { location ->
                this@RoadAidFragment.googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), MapsUtils.ZOOM_DEFAULT))

                requireView().findViewById<TextView>(R.id.locationGps)
                    ?.apply {
                        text = getString(
                            R.string.promt_location
                            , location.latitude
                            , location.longitude
                        )
                    }

                reverseGeocodeLocation(location)
            }
        }

    }

    private fun reverseGeocodeLocation(location: Location) {
        // Locale.ROOT is used for the address text, and at most one result is requested.
        val gc = Geocoder(requireContext(), Locale.ROOT)
        val addressList = try {
            // Geocoder.getFromLocation runs synchronously on the calling thread; on IOException
            // the address label keeps its previous text.
            gc.getFromLocation(location.latitude, location.longitude, 1)
        } catch (e: IOException) {
            Log.e(javaClass.simpleName, "Reverse geocoding", e)
            return
        }

        // An empty result list leaves the label unchanged.
        addressList.firstOrNull()?.also { address ->
            val temp = StringBuilder()
            var i = 0
            if (addressList[0].maxAddressLineIndex >= 0)
                do {
                    temp.append(
                        addressList[0].getAddressLine(i)
                    )
                } while(i++ != addressList[0].maxAddressLineIndex)
            requireView().findViewById<TextView>(R.id.locationName).apply {
                text = temp.toString()
            }
        }
    }


    override fun onResume() {
        super.onResume()

        // The cast assumes the host is MainActivity and throws otherwise; it sets the title and
        // back arrow and removes the logo.
        activity?.apply {
            (this as MainActivity).setToolbarTitle(R.string.title_road_aid)
            findViewById<Toolbar>(R.id.mainToolbar).navigationIcon = ContextCompat.getDrawable(
                                                              this
                                                        , R.drawable.ic_arrow_back
                                                        )
            findViewById<Toolbar>(R.id.mainToolbar).logo = null
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Location results go to MapsUtils, which re-runs getMyLocation on grant; a call result
        // retries the dial.
        when (requestCode) {
            // Location permission
            CheckAppPermmisions.MAPS_PERMISSION_CODE -> MapsUtils.getInstance().onRequestPermissionsResult(this.activity, grantResults) { getMyLocation() }
            // Call permission
            CheckAppPermmisions.CALL_PHONE_PERMISSION_CODE -> callEmergency()
        }
    }

    /**
     * Sending RoadAid
     */
    private fun sendRoadAidInfo(roadAidType: RoadAidTypes, vehicleInfo: Map<String, String>) {
        activity?.let {fragmentActivity ->

            RoadAidRepository(fragmentActivity)
                .getRoadAidByStatus(IncidentStatus.OPEN.toString())
                .also {
                    // Since also and let are inline, this return exits sendRoadAidInfo itself, so
                    // no second request is posted while one is open; the dialer has already been
                    // opened by then.
                    if (it.isNotEmpty())
                        return
                }
            // A fresh location fix is fetched for each request, and its coordinates are sent with
            // the type and vehicle info.
            mapUtils.getCurrentLocation(fragmentActivity) { location ->
                RoadAidController
                    .getInstance()
                    .sendRoadAidInfo(
                        fragmentActivity,
                        roadAidType,
                        location.latitude,
                        location.longitude,
                        vehicleInfo,
                        onSendAidInfoResponse(),
                        Response.ErrorListener { error ->
                            Log.e(javaClass.simpleName, "Send road aid", error)
                            // Every failure shows the same no-connection message, whatever the
                            // error was.
                            Toast.makeText(fragmentActivity, R.string.request_error_no_connection, Toast.LENGTH_SHORT).show()
                        }
                    )
            }
        }
    }

    /**
     * If the fragment is detached when the response arrives, nothing is stored or shown. Otherwise
     * the returned request is saved locally, notified, polled by the service and made cancellable
     * through the group.
     */
    internal fun onSendAidInfoResponse() = Response.Listener<RoadAidBean.PostResponse> { response ->
        activity?.also { fragmentActivity ->
            RoadAidRepository(fragmentActivity)
                .insertRoadAid(
                    RoadAid(response.solicitud_auxilio)
                )
            // The message is built twice: once as the collapsed text and once as the expanded big
            // text.
            val notificationBuilder = NotificationBuilder(fragmentActivity)
            notificationBuilder.showNotification(response.solicitud_auxilio.IdSolicitud
                                                                       , R.drawable.rco_logo_minimalist
                                                                   , R.drawable.ic_notification
                                             , getString(R.string.notification_title_road_aid)
                                                             , notificationMessage(response)
                                                        , NotificationCompat.BigTextStyle().bigText(
                                                       notificationMessage(response)
                                                  )
            )
            // The service receives the request id through the ROAD_AID_INTENT_DATA extra.
            startCheckService(fragmentActivity, response.solicitud_auxilio.IdSolicitud)

            requireView().findViewById<Group>(R.id.group)
                .apply {
                    visibility = View.VISIBLE
                }
        }
    }


    private fun startCheckService(activity: FragmentActivity, roadAidId: Int) {
        activity.apply {
            startService(
                Intent(
                    this,
                    CheckStatusRoadAidService::class.java
                )
                .putExtra(StringConstants.ROAD_AID_INTENT_DATA, roadAidId)
            )
        }
    }

    /**
     * Fills the template with id, status and date; the JSON date-hour string is parsed and
     * reformatted with DATE_PATTERN.
     */
    private fun notificationMessage(response: RoadAidBean.PostResponse) = getString(
        R.string.notification_message_road_aid_created,
        response.solicitud_auxilio.IdSolicitud,
        response.solicitud_auxilio.Estatus,
        DateUtils.getInstance().formatDate(
            DateUtils.DATE_PATTERN,
            DateUtils.getInstance().stringToDate(response.solicitud_auxilio.Fecha, DateUtils.DATE_HOUR_PATTERN_JSON)
        )
    )


    private fun initDBVehicles() {
        // The response handler compares data.hashCode() with the stored vehiclesHash; if they
        // match, the database is left untouched.
        RequestManager.getInstance(requireContext())
            .addToRequestQueue(
                VehicleBrandModelRequest(
                    requireContext(),
                    Response.Listener { data ->
                        try {
                            // The try wraps only the scheduling of this block; its body runs later
                            // on a background thread.
                            doAsync {
                                // Skip the update when the stored hash matches the received data
                                val preferencesManager = PreferenceManager(requireContext())
                                if (preferencesManager.vehiclesHash == data.hashCode())
                                    return@doAsync

                                val db = AppDatabase.getAppDatabase(requireContext())
                                // The table is emptied before inserting, so it mirrors the latest
                                // list instead of accumulating duplicates.
                                db.vehiclesBrandModelDAO()
                                  .deleteAll()
                                db.vehiclesBrandModelDAO()
                                  .insertAll(data)
                                // The hash is saved only after the insert, so if writing fails,
                                // the next response rewrites the table.
                                preferencesManager.vehiclesHash = data.hashCode()
                            }
                        } catch (e: Exception) {
                            Log.e("MainActivity", "", e)
                        }
                    },
                    Response.ErrorListener { error -> Log.e("MainActivity", "", error) }
                )
            )
    }
}
