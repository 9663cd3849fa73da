/*
 * Shows a Google Map of branch and accident markers, filtered by an options submenu. Once the map
 * is ready (onStart requests it), configGoogleMap sets it up and starts location and accident
 * requests. The branch-category response adds one checkable submenu item per category, then loads
 * all branches into listBranches. Menu toggles edit checkedFilters, and buildMarkers redraws every
 * branch whose description matches a checked title. While drawing, the fragment tracks the item
 * nearest to the user and frames the camera on it.
 */
package com.ralvovex.rcomovil.ui.fragments.main.maps

import android.app.Activity
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.android.volley.Response
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.activities.MainActivity
import com.ralvovex.rcomovil.tools.CheckAppPermmisions
import com.ralvovex.rcomovil.tools.MapsUtils
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.web.beans.Accident
import com.ralvovex.rcomovil.web.beans.Branch
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.controllers.CommandoApiController
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList

class MapsFragment : Fragment() {
    /**
     * Sentinel position: branches and accidents that report exactly (0,0) are never drawn or used
     * for camera moves.
     */
    private val invalidLatLng = LatLng(0.0, 0.0)
    /**
     * Must be assigned before configGoogleMap or any menu action, since every drawing method
     * dereferences it.
     */
    lateinit var googleMap: GoogleMap
    var alertDialog: AlertDialog? = null
    /**
     * Last location delivered by getCurrentLocation callbacks; menu actions pass it to
     * buildMarkers, so it may still be null on early taps.
     */
    var mLocation: Location? = null
    private var menuContainer: Menu? = null
    /**
     * Closest drawn item to the user. It is cleared on each menu selection and rebuilt while
     * markers are drawn.
     */
    private var nearestMarker: CustomMapInfoWindow.CustomMapInfoItem? = null
    internal val commandoApiController = CommandoApiController.instance
    private val listBranches = LinkedList<Branch>()
    /**
     * Titles of all selectable filters: the accidents and traffic labels plus one decoded title
     * per branch category.
     */
    private val filterTypes: HashSet<String> = HashSet()
    /**
     * Maps a checked menu item id to its title. Category items use title.hashCode() as id, and the
     * titles are matched against Branch.descripcion and item types.
     */
    private val checkedFilters: HashMap<Int, String> = HashMap()

    companion object {
        lateinit var instance: Fragment
            private set

        // Each call replaces the shared instance with a fresh fragment.
        fun init(): Fragment {
            instance = MapsFragment()
            return instance
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, parent, savedInstanceState)
        setHasOptionsMenu(true)
        // Reuses the existing view when there is one, instead of inflating a second layout.
        return if (view == null) inflater.inflate(R.layout.map_fragment, parent, false) else view
    }

    /**
     * Clearing first drops markers from any earlier setup. The camera-move listener re-enables the
     * my-location button whenever the user starts moving the map.
     */
    fun configGoogleMap(activity: Activity) {
        googleMap.clear()
        googleMap.isTrafficEnabled = true
        googleMap.uiSettings.isCompassEnabled = true
        googleMap.uiSettings.isMapToolbarEnabled = true
        googleMap.setInfoWindowAdapter(CustomMapInfoWindow(activity))
        googleMap.setOnInfoWindowClickListener(HideInfoWindowOnClick)
        googleMap.setOnCameraMoveStartedListener {
            googleMap.uiSettings.isMyLocationButtonEnabled = true
        }
        activateLocationService()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isAdded) return
        // Resets to the two fixed labels; category titles are appended later by
        // onSuccessBranchesTypesRequest.
        filterTypes.clear()
        filterTypes.add(getString(R.string.accidents))
        filterTypes.add(getString(R.string.traffic))
    }

    /**
     * The map is requested again on every start; the cast fails if the layout has no
     * SupportMapFragment under R.id.mapFragment.
     */
    override fun onStart() {
        super.onStart()
        (findFragmentById(R.id.mapFragment) as SupportMapFragment).getMapAsync(MapsUtils.instance.getOnMapReadyCallback(MapReadyHandler(this)))
    }

    private fun <T : Fragment> getFragment(findFragment: () -> T): T {
        return findFragment()
    }

    private fun findFragmentById(resId: Int): Fragment? {
        return childFragmentManager.findFragmentById(resId)
    }

    override fun onResume() {
        super.onResume()
        (activity as MainActivity).setToolbarTitle(R.string.title_map)
        // Acts as a six-second timeout: a loading dialog still visible then is dismissed even if
        // no branch response arrived.
        Handler().postDelayed(
            {
                if (alertDialog != null && alertDialog!!.isShowing) {
                    alertDialog?.dismiss()
                }
            }, 6000
        )
    }

    private fun onSuccessBranchesRequest(): Response.Listener<Map<String, Collection<Branch>>> {
        return Response.Listener {
            // Replaces the whole list; a response without the key leaves it empty. Any loading
            // dialog is closed either way.
            listBranches.clear()
            it["sucursales"]?.forEach { listBranches.add(it) }
            alertDialog?.dismiss()
        }
    }

    fun onSuccessBranchesTypesRequest(): Response.Listener<Map<String, Collection<String>>> {
        return Response.Listener {
            // Titles are decoded, and their hashCode becomes the menu id, so a repeated response
            // finds the existing item and adds no duplicate. If menuContainer is null, nothing is
            // added.
            it[StringConstants.BRANCHES_CATEGORIES]?.forEach {
                val title = encodingData(it)
                if (menuContainer?.findItem(title.hashCode()) == null) menuContainer?.add(R.id.maps_filters_group, title.hashCode(), 0, title)?.apply {
                    isCheckable = true
                    isChecked = false
                    filterTypes.add(this.title.toString())
                }
            }
            // Branches are fetched only after the categories, so their filter items exist first;
            // requireContext throws if the fragment has been detached by then.
            commandoApiController.getAllBranches(requireContext(), onSuccessBranchesRequest())
        }
    }

    fun isAccidentSelected(): Boolean {
        return arguments?.getParcelable<Accident>("selectedAccident") != null
    }

    private fun buildMarkers(animateCamera: Boolean, location: Location?) {
        googleMap.clear()
        // The location update only refreshes mLocation; this draw uses the location argument it
        // was given.
        MapsUtils.instance.getCurrentLocation(activity) { mLocation = it }
        drawMarkersOnMap(location, animateCamera)
    }

    private fun drawMarkersOnMap(location: Location?, animateCamera: Boolean) {
        listBranches.forEach {
            // A branch is drawn only when its descripcion equals a checked filter title, e.g.
            // "Entronque" after that category item was checked.
            if (checkedFilters.containsValue(it.descripcion) && invalidLatLng != it.getLatLng()) {
                val markerOptions = MarkerOptions()
                    .position(it.getLatLng())

                // Descriptions not listed keep the default marker icon.
                when (it.descripcion) {
                    "Restaurante" -> markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_restaurant))
                    "Estación de Servicio" -> markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_gas_station))
                    "Plaza de Cobro Auxiliar" -> markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_caseta))
                    "Tienda de Conveniencia" -> markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_store))
                    "Entronque" -> markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_intersection))
                    "Plaza de Cobro Remota" -> markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_caseta))
                    "Plaza de Cobro Troncal" -> markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_caseta))
                }

                val marker = googleMap.addMarker(markerOptions)
                // The Branch travels with the marker as its tag.
                marker.tag = it
                if (location != null) {
                    // The camera is re-targeted after each drawn branch, so the last call frames
                    // the final nearest item.
                    getNearestMarker(it, location)
                    if (animateCamera) animateNearestMarker(location)
                }
            }
        }
        // Accidents are fetched fresh on each redraw, but only while the accidents item is
        // checked.
        menuContainer?.findItem(R.id.selectAccidents)?.apply {
            if (isChecked) requestAccidents(location)
        }
    }

    private fun requestAccidents(location: Location?) {
        context?.let { context ->
            commandoApiController.getAccidents(
                context, Response.Listener {
                    // Only visible accidents are drawn. The camera is framed once, after all of
                    // them are considered for nearest.
                    it[StringConstants.INCIDENTS_KEY]?.filter { it.isVisible() }?.let {
                        it.forEach { item ->
                            if (invalidLatLng != item.getLatLng()) {
                                buildMarkerAccident(item)
                                location?.let { getNearestMarker(item, location) }
                            }
                        }
                        location?.let { animateNearestMarker(it) }
                    }
                }
            )
        }
    }

    /**
     * Consumes the selectedAccident argument once, removing it so the accident is not replayed.
     * Filters are reduced to accidents and traffic and only that accident is drawn.
     */
    fun onAccidentSelectedFromDashboard() {
        arguments?.getParcelable<Accident>("selectedAccident")?.let {
            if (invalidLatLng != it.getLatLng()) {
                googleMap.animateCamera(getCameraUpdate(it.getLatLng()))
            }
            checkedFilters.clear()
            googleMap.clear()
            checkedFilters[R.id.selectAccidents] = getString(R.string.accidents)
            checkedFilters[R.id.selectTraffic] = getString(R.string.traffic)
            buildMarkerAccident(it)
            googleMap.animateCamera(getCameraUpdate(it.getLatLng()))
            arguments?.remove("selectedAccident")
        }
    }

    private fun buildMarkerAccident(accident: Accident) {
        googleMap.addMarker(
            MarkerOptions()
                .position(accident.getLatLng())
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_accident))
        ).tag = accident
    }

    // Reinterprets text that arrived as ISO-8859-1 as UTF-8.
    private fun encodingData(charSequence: String): String {
        // Example: "é" sent as UTF-8 bytes C3 A9 but read as Latin-1 arrives as "Ã©"; re-encoding
        // as ISO-8859-1 restores C3 A9, and UTF-8 decoding yields "é".
        val isoEncodedBytes = charSequence.toByteArray(Charsets.ISO_8859_1)
        return String(isoEncodedBytes, Charsets.UTF_8)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the map permission code is handled; ConfigGoogleMapAction receives the activity and
        // this fragment for the follow-up.
        when (requestCode) {
            CheckAppPermmisions.MAPS_PERMISSION_CODE ->
                activity?.let {
                    MapsUtils.instance.onRequestPermissionsResult(
                        it,
                        grantResults,
                        ConfigGoogleMapAction(it, this)
                    )
                }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.maps_filter_menu, menu)
        // Dynamic category items are added to this submenu. If the item has no submenu, every
        // menuContainer step becomes a no-op.
        menuContainer = menu.findItem(R.id.maps_filter_menu)?.subMenu
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any selection re-requests branches while the list is empty. The request is asynchronous,
        // so the redraw below may still see no branches.
        if (listBranches.isEmpty()) {
            context?.let {
                commandoApiController.getAllBranches(
                    it,
                    onSuccessBranchesRequest()
                )
            }
        }
        // The parent filter item only opens the submenu, so it returns before any check state or
        // filter changes.
        if (item.itemId == R.id.maps_filter_menu) {
            return false
        }
        var updateCheckedList = false
        // Forces the nearest item to be recomputed from the redraw below.
        nearestMarker = null
        // Checkable items are toggled by hand here; the branches below read the new state.
        item.isChecked = !item.isChecked
        when (item.itemId) {
            R.id.selectTraffic -> onOptionTraffic(item)
            R.id.selectAllFilter -> onOptionSelectAll(item)
            else -> {
                googleMap.clear()
                updateCheckedList = true
            }
        }
        if (updateCheckedList) {
            updateCheckedFilterList(item)
            buildMarkers(true, mLocation)
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onOptionTraffic(mItem: MenuItem) {
        googleMap.isTrafficEnabled = mItem.isChecked
        updateCheckedFilterList(mItem)
    }

    private fun onOptionSelectAll(mItem: MenuItem) {
        // Select-all pushes its own state to the accidents and traffic items and the traffic
        // layer.
        menuContainer?.findItem(R.id.selectAccidents)?.isChecked = mItem.isChecked
        menuContainer?.findItem(R.id.selectTraffic)?.isChecked = mItem.isChecked
        googleMap.isTrafficEnabled = mItem.isChecked

        if (mItem.isChecked) {
            checkedFilters[R.id.selectAccidents] = getString(R.string.accidents)
            checkedFilters[R.id.selectTraffic] = getString(R.string.traffic)

            // Category ids are rebuilt from title.hashCode(), the same scheme used when the items
            // were created.
            filterTypes.forEach {
                if (getString(R.string.accidents) != it && getString(R.string.traffic) != it) {
                    menuContainer?.findItem(it.hashCode())?.isChecked = true
                    checkedFilters[it.hashCode()] = it
                }
            }
            buildMarkers(true, mLocation)
        } else {
            // Unchecking select-all empties every filter and the map, and unchecks each category
            // item.
            checkedFilters.clear()
            googleMap.clear()
            filterTypes.forEach { menuContainer?.findItem(it.hashCode())?.isChecked = false }
        }
    }

    private fun updateCheckedFilterList(mItem: MenuItem) {
        if (!mItem.isChecked) {
            checkedFilters.remove(mItem.itemId)
        } else {
            checkedFilters[mItem.itemId] = mItem.title.toString()
        }
        // Example: filterTypes holds accidents, traffic, Restaurante and Entronque (4); with all
        // four checked, checkedFilters has 4 entries and select-all becomes checked.
        menuContainer?.findItem(R.id.selectAllFilter)?.isChecked = checkedFilters.size == filterTypes.size
    }

    /**
     * Fits both the user position and the nearest item into view, padded by PADDING_ZOOM_DEFAULT.
     */
    private fun animateNearestMarker(location: Location) {
        if (nearestMarker != null) {
            val path = mutableListOf(
                LatLng(location.latitude, location.longitude),
                nearestMarker!!.getLatLng()
            )
            googleMap.animateCamera(getCameraUpdate(path))
        }
    }

    private fun calculateDistance(initPoint: Location, endPoint: LatLng?): Float {
        // A null endPoint yields 0 m, so with no current nearest, a comparison against it is never
        // true.
        var resultDistance = 0.0F
        endPoint?.let {
            resultDistance = initPoint.distanceTo(Location("").apply {
                latitude = endPoint.latitude
                longitude = endPoint.longitude
            })
        }
        return resultDistance
    }

    /**
     * Replaces nearestMarker when compareLatLng accepts the item.
     */
    private fun getNearestMarker(mapItem: CustomMapInfoWindow.CustomMapInfoItem, location: Location) {
        if (compareLatLng(mapItem, location)) {
            nearestMarker = mapItem
        }
    }

    // True when no nearest marker is set yet, or when this visible item is closer than the current one.
    private fun compareLatLng(mapItem: CustomMapInfoWindow.CustomMapInfoItem, location: Location): Boolean {
        // Example: an item 500 m away with a checked type beats a current nearest at 800 m (500 <
        // 800). An unchecked type never replaces an existing nearest.
        val shouldUpdate = if (checkedFilters.containsValue(mapItem.getType())) {
            val distanceToFinalLatLng = calculateDistance(location, mapItem.getLatLng())
            distanceToFinalLatLng < calculateDistance(location, nearestMarker?.getLatLng())
        } else {
            false
        }
        return nearestMarker == null || shouldUpdate
    }

    private fun activateLocationService() {
        // Turning on the my-location layer needs location permission; without it the map throws a
        // SecurityException.
        googleMap.isMyLocationEnabled = true
        MapsUtils.instance.getCurrentLocation(activity) { mLocation = it }
        // Passing null draws accidents without nearest tracking or camera movement, and without
        // checking the accidents menu item.
        requestAccidents(null)
    }

    private fun getCameraUpdate(path: MutableCollection<LatLng>): CameraUpdate {
        // Every caller passes at least two points, which the bounds builder needs to produce a
        // non-empty bounds.
        val builder = LatLngBounds.builder()
        path.forEach {
            builder.include(it)
        }
        return CameraUpdateFactory.newLatLngBounds(builder.build(), MapsUtils.PADDING_ZOOM_DEFAULT)
    }

    /**
     * Centers on the location at the fixed ZOOM_DEFAULT zoom.
     */
    internal fun getCameraUpdate(location: Location): CameraUpdate {
        val locationUpdate = LatLng(location.latitude, location.longitude)
        return CameraUpdateFactory.newLatLngZoom(locationUpdate, MapsUtils.ZOOM_DEFAULT)
    }

    private fun getCameraUpdate(latLng: LatLng): CameraUpdate {
        return CameraUpdateFactory.newLatLngZoom(latLng, MapsUtils.ZOOM_DEFAULT)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending requests are cancelled when the view goes away, since their listeners write to
        // this view's map, menu and dialog.
        RequestManager.cancelAll()
    }
}
