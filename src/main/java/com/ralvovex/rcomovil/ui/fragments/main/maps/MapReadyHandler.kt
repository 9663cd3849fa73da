/*
 * Runs when the map is ready. It stores the map on the fragment and asks for location to be
 * enabled, with EnableLocationAction as the callback. It then either opens the accident selected
 * from the dashboard or centres the map on the current location. Last, it shows a loading dialog,
 * kept on the fragment, and requests every branch type with the fragment's success callback.
 */
package com.ralvovex.rcomovil.ui.fragments.main.maps

import com.google.android.gms.maps.GoogleMap
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.tools.MapsUtils
import com.ralvovex.rcomovil.ui.alerts.LoadingDialogBuilder

internal class MapReadyHandler(val fragment: MapsFragment) : (GoogleMap) -> Unit {

    override fun invoke(map: GoogleMap) {
        // CurrentLocationAction animates fragment.googleMap, so the map must be set before any
        // location callback can run.
        fragment.googleMap = map

        val enableLocationListener = EnableLocationAction(this)

        MapsUtils.getInstance().enableMyLocation(fragment.activity, enableLocationListener)

        if (fragment.isAccidentSelected()) {
            fragment.onAccidentSelectedFromDashboard()
        } else {
            val currentLocationListener = CurrentLocationAction(this)

            /** Gets user's current location. **/
            MapsUtils.getInstance().getCurrentLocation(fragment.requireActivity(), currentLocationListener)
        }

        /** Loading Dialog. **/
        fragment.alertDialog = LoadingDialogBuilder(fragment.requireContext(), R.string.message_downloading_data).show()

        /** Get all the branches types. **/
        fragment.commandoApiController.getAllBranchesTypes(fragment.requireContext(), fragment.onSuccessBranchesTypesRequest())
    }
}
