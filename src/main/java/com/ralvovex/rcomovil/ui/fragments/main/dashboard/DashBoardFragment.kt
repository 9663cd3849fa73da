/*
 * Shows a dashboard with three sections: a count of this month's invoices that opens the invoice
 * history when tapped, an incidents list, and an ads list. Each onResume starts three requests.
 * The accidents response starts a road-aid request. That response stores the open road-aid
 * requests locally, merges them with the accidents into the reports adapter, and then requests the
 * ads again. The ads response shows or hides the ads panel and switches the layout between two
 * constraint sets, depending on whether the reports adapter is empty. Response callbacks return
 * early when the fragment is not visible.
 */
package com.ralvovex.rcomovil.ui.fragments.main.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Response
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.activities.MainActivity
import com.ralvovex.rcomovil.database.entities.RoadAid
import com.ralvovex.rcomovil.database.repositories.RoadAidRepository
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.services.CheckStatusRoadAidService
import com.ralvovex.rcomovil.tools.DateUtils
import com.ralvovex.rcomovil.tools.IncidentStatus
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.ui.fragments.MyFragmentManager
import com.ralvovex.rcomovil.web.beans.Accident
import com.ralvovex.rcomovil.web.beans.AdsBean
import com.ralvovex.rcomovil.web.beans.DashboardItemBean
import com.ralvovex.rcomovil.web.beans.RoadAidBean
import com.ralvovex.rcomovil.web.beans.RoadAidResponse
import com.ralvovex.rcomovil.web.beans.SearchInvoiceBean
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.controllers.CommandoApiController
import com.ralvovex.rcomovil.web.controllers.ManagerInvoicesController
import com.ralvovex.rcomovil.web.controllers.RoadAidController
import java.util.LinkedList

class DashBoardFragment : Fragment() {
    /**
     * Constraint set loaded from a separate layout resource and applied only when the reports
     * adapter is empty.
     */
    private lateinit var constrainSetEmptyIncidents: ConstraintSet
    /**
     * Captured from the live layout in onViewCreated, before any swap, so it can restore the
     * original constraints after the empty-reports set has been applied.
     */
    private lateinit var constraintSetDefault: ConstraintSet
    /**
     * Filled only by a successful invoice response, which replaces the whole list. The error path
     * leaves it as it was. The field outlives the view, so a recreated view sees the previous
     * results.
     */
    private val historyList = arrayListOf<SearchInvoiceBean.Response>()
    /**
     * Two separate adapters are needed because the reports and ads sections each hold their own
     * RecyclerView.
     */
    private val dashboardAdapterAds = DashboardListAdapter()
    private val dashboardAdapterReports = DashboardListAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call onCreateOptionsMenu is never invoked, so the SOS item would not
        // appear.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.dashboard_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Cloned from the inflated view, so it holds whatever constraints the dashboard layout
        // defines.
        constraintSetDefault = ConstraintSet().apply {
            clone(requireView().findViewById<ConstraintLayout>(R.id.contentDashboard))
        }
        constrainSetEmptyIncidents = ConstraintSet().apply {
            clone(requireContext(), R.layout.dashboard_fragment_empty_reports)
        }
        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            requireView().findViewById(R.id.invoicesQuantity),
            TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
        )

        requireView().findViewById<TextView>(R.id.invoicesMoth).text =
            DateUtils.getInstance().getCurrentMothName().uppercase()
        requireView().findViewById<AppCompatTextView>(R.id.invoicesQuantity)
            .setOnClickListener { showInvoiceHistory() }
        // On the first creation the list is empty, so this shows 0 until the invoice response
        // arrives through onResume.
        requireView().findViewById<AppCompatTextView>(R.id.invoicesQuantity).text =
            historyList.size.toString()
        // Both initializers use requireView, so they can only run once the view exists, which is
        // why they are here and not in onCreateView.
        initReportsList()
        initAdsList()
    }

    /**
     * Passes the current history under the key "historyList". After a failed request the count
     * shows 0, but the list still holds the entries from the last successful response.
     */
    private fun showInvoiceHistory() {
        Bundle().apply {
            putParcelableArrayList("historyList", historyList)
        }.also {
            MyFragmentManager.getInstance()
                .replaceFragment(
                    InvoiceHistoryFragment(),
                    R.id.mainContainer,
                    it,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right
                )
        }
    }

    /**
     * Refreshes all sections on every resume, including when returning from the history or
     * road-aid fragments.
     */
    override fun onResume() {
        super.onResume()
        (requireActivity() as MainActivity).setToolbarTitle(R.string.app_name)
        getTotalInvoicesPerMoth()
        getIncidents()
        // A successful incidents load calls getAds again, so the ads can be requested twice per
        // resume.
        getAds()
    }

    private fun getTotalInvoicesPerMoth() {
        // The start and end of the current month come from DateUtils and are formatted with the
        // API pattern before being sent.
        val dateIni = DateUtils.getInstance().getActualMinDate()
        val dateEnd = DateUtils.getInstance().getActualMaxDate()
        // When the fragment is detached, context is null and no request is sent.
        context?.also { ctx ->
            ManagerInvoicesController.getInstance().getInvoicesByDate(
                ctx,
                SearchInvoiceBean(
                    userId = PreferenceManager(ctx).userIdAPIInvoices,
                    dateIni = DateUtils.getInstance().formatDate(DateUtils.DATE_PATTERN_API, dateIni),
                    dateEnd = DateUtils.getInstance().formatDate(DateUtils.DATE_PATTERN_API, dateEnd),
                    status = ""
                ),
                Response.Listener {
                    Log.d("getInvoicesByDate", "response: $it")
                    // Updates the label first, so the count shown matches the size of the list
                    // that replaces historyList on the next lines.
                    updateInvoiceQuantity(it.size)
                    historyList.clear()
                    historyList.addAll(it)
                },
                Response.ErrorListener {
                    Log.e("getInvoicesByDate", "error", it)
                    // An error shows a count of 0 and does not clear historyList.
                    updateInvoiceQuantity(0)
                }
            )
        }
    }

    private fun updateInvoiceQuantity(size: Int) {
        // requireView throws IllegalStateException once the view is destroyed. A late response is
        // therefore caught here and only logged.
        try {
            requireView().findViewById<AppCompatTextView>(R.id.invoicesQuantity).text =
                size.toString()
        } catch (e: Exception) {
            Log.d("Ignored", "DashBoardFragment is not active...")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sos_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The SOS item replaces this fragment with RoadAidFragment, passing no arguments, and returns
     * true to mark the click as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.sos -> {
                MyFragmentManager.getInstance().apply {
                    replaceFragment(
                        RoadAidFragment(),
                        R.id.mainContainer,
                        null,
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right
                    )
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The reports and ads sections reuse the same inner IDs (dashboardList, lblTitle,
     * refreshList), so every lookup goes through the section container first.
     */
    private fun initReportsList() {
        requireView().findViewById<View>(R.id.dashboardReports).findViewById<RecyclerView>(R.id.dashboardList)
            .apply {
                layoutManager = LinearLayoutManager(requireContext())
                adapter = dashboardAdapterReports
            }
        requireView().findViewById<View>(R.id.dashboardReports).findViewById<TextView>(R.id.lblTitle).text = getString(R.string.prompt_incidences)
        requireView().findViewById<View>(R.id.dashboardReports)
            .findViewById<SwipeRefreshLayout>(R.id.refreshList).also {
                // Pull-to-refresh reloads only the incidents, and the ads follow through
                // onGetRoadAidResponse.
                initSwipeRefreshLayout(it) { getIncidents() }
            }
    }

    private fun getIncidents() {
        context?.also {
            CommandoApiController.instance
                .getAccidents(it, onGetAccidentsResponse(), onRequestError { })
        }
        // The spinner is set after the request is queued. It is cleared by onGetRoadAidResponse or
        // onRequestError.
        requireView().findViewById<View>(R.id.dashboardReports)
            .findViewById<SwipeRefreshLayout>(R.id.refreshList).isRefreshing = true
    }

    // Stops both refresh indicators and then runs the given callback
    private fun onRequestError(retryRequest: () -> Unit) = Response.ErrorListener {
        // When the fragment is not visible, the listener touches no views and skips the callback.
        // Both callers in this class pass an empty lambda.
        if (!isVisible) return@ErrorListener
        requireView().findViewById<View>(R.id.dashboardReports)
            .findViewById<SwipeRefreshLayout>(R.id.refreshList).isRefreshing = false
        requireView().findViewById<View>(R.id.dashboardAds)
            .findViewById<SwipeRefreshLayout>(R.id.refreshList).isRefreshing = false
        retryRequest.invoke()
    }

    /**
     * The filtered accidents are captured here, so they can be merged with the road-aid items when
     * this second response arrives.
     */
    private fun onGetRoadAidResponse(accidents: Collection<DashboardItemBean>) = Response.Listener<RoadAidBean.GetResponse> {
        if (!isVisible) return@Listener
        // Only requests whose Estatus equals the string form of IncidentStatus.OPEN are kept,
        // stored and listed.
        val filterList = it.solicitudes_auxilio.filter { roadAid ->
            roadAid.Estatus == IncidentStatus.OPEN.toString()
        }
        // The local road-aid table is updated before the list is shown, with open requests only.
        checkRoadAidRequests(filterList)
        // Accidents and open road-aid requests are merged into one list and sorted newest first by
        // getDate. For example, items dated the 1st, 3rd and 2nd appear as 3rd, 2nd, 1st.
        LinkedList<DashboardItemBean>().apply {
            addAll(accidents)
            addAll(filterList)
        }.sortedByDescending { item -> item.getDate() }.also { dataList ->
            dashboardAdapterReports.setDataAdapter(LinkedList(dataList)).also {
                requireView().findViewById<View>(R.id.dashboardReports)
                    .findViewById<SwipeRefreshLayout>(R.id.refreshList).isRefreshing = false
                dashboardAdapterReports.notifyDataSetChanged()
                // updateConstraints is only called from the ads response, so requesting the ads
                // here is what updates the empty/non-empty layout for the new reports count.
                getAds()
            }
        }
    }

    /**
     * Applies one of the two constraint sets and toggles the "no reports" label, then animates the
     * contentDashboard layout with a 200 ms AutoTransition.
     */
    private fun updateConstraints(isEmpty: Boolean) {
        if (isEmpty) {
            requireView().findViewById<TextView>(R.id.lblNotReports).visibility = View.VISIBLE
            constrainSetEmptyIncidents.applyTo(requireView().findViewById(R.id.contentDashboard))
            TransitionManager.beginDelayedTransition(
                requireView().findViewById<ConstraintLayout>(R.id.contentDashboard), AutoTransition().apply {
                    duration = 200
                }
            )
        } else {
            requireView().findViewById<TextView>(R.id.lblNotReports).visibility = View.GONE
            constraintSetDefault.applyTo(requireView().findViewById(R.id.contentDashboard))
            TransitionManager.beginDelayedTransition(
                requireView().findViewById<ConstraintLayout>(R.id.contentDashboard), AutoTransition().apply {
                    duration = 200
                }
            )
        }
    }

    private fun onGetAccidentsResponse() =
        Response.Listener<Map<String, Collection<Accident>>> { response ->
            if (!isVisible) return@Listener
            // Only accidents in the INCIDENTS_KEY entry whose isVisible() is true are kept. If the
            // key is absent, no road-aid request is made.
            val filterList =
                response[StringConstants.INCIDENTS_KEY]?.filter { it.isVisible() }
            if (filterList != null) {
                RoadAidController.getInstance()
                    .getRoadAidRequest(context, onGetRoadAidResponse(filterList))
            }
        }

    private fun initAdsList() {
        requireView().findViewById<View>(R.id.dashboardAds)
            .findViewById<RecyclerView>(R.id.dashboardList).apply {
                layoutManager = LinearLayoutManager(requireContext())
                adapter = dashboardAdapterAds
            }
        // Same container-first lookup as the reports section, because the IDs repeat.
        requireView().findViewById<View>(R.id.dashboardAds).findViewById<TextView>(R.id.lblTitle).text = getString(R.string.prompt_rco_report)
        requireView().findViewById<View>(R.id.dashboardAds)
            .findViewById<SwipeRefreshLayout>(R.id.refreshList).also {
                initSwipeRefreshLayout(it, ::getAds)
            }
    }

    /**
     * The spinner cycles through the three theme colors. The refresh action is supplied by the
     * caller.
     */
    private fun initSwipeRefreshLayout(rLayout: SwipeRefreshLayout, onRefresh: () -> Unit) {
        rLayout.apply {
            setColorSchemeResources(
                R.color.colorPrimary,
                R.color.colorAccent,
                R.color.colorPrimaryDark
            )
            setOnRefreshListener { onRefresh() }
        }
    }

    /**
     * Unlike getIncidents, this does not turn on the spinner itself. It only runs without a
     * context check failing, meaning when context is not null.
     */
    private fun getAds() {
        context?.also {
            CommandoApiController.instance
                .getMessagesAds(it, onGetAdsResponse(), onRequestError { })
        }
    }

    private fun onGetAdsResponse() =
        Response.Listener<Map<String, Collection<AdsBean>>> {
            if (!isVisible) return@Listener
            requireView().findViewById<View>(R.id.dashboardAds)
                .findViewById<SwipeRefreshLayout>(R.id.refreshList).isRefreshing = false
            // When the RCO_REPORT_KEY entry is missing, nothing changes, including the
            // constraints. An empty list hides the whole ads panel.
            it[StringConstants.RCO_REPORT_KEY]?.also { list ->
                if (list.isEmpty()) {
                    requireView()
                        .findViewById<ConstraintLayout>(R.id.contentAds).visibility = View.GONE
                } else {
                    requireView()
                        .findViewById<ConstraintLayout>(R.id.contentAds).visibility = View.VISIBLE
                    dashboardAdapterAds.setDataAdapter(LinkedList(list)).also {
                        dashboardAdapterAds.notifyDataSetChanged()
                    }
                }
                // Uses the reports adapter's current count. The count is 0 before the first
                // incidents response, so the empty layout can show briefly.
                updateConstraints(dashboardAdapterReports.itemCount == 0)
            }
        }

    /**
     * An empty list clears the local road-aid table. Otherwise each response is converted to a
     * RoadAid and the whole batch is inserted in one call.
     */
    private fun checkRoadAidRequests(roadAisList: List<RoadAidResponse>) {
        context?.also { context ->
            if (roadAisList.isEmpty()) {
                RoadAidRepository(context).cleanRoadAidTable()
            } else {
                (roadAisList.map {
                    RoadAid(it)
                }).also {
                    RoadAidRepository(context).insertAllRoadAid(it)
                }
            }
        }
    }

    /**
     * Only the last element is stored and watched. Its IdSolicitud is passed to
     * CheckStatusRoadAidService. Nothing happens for an empty list.
     */
    private fun initRoadAidSyncService(filterList: List<RoadAidResponse>, context: Context) {
        if (filterList.isNotEmpty()) {
            filterList.last()?.let { lastElement ->
                RoadAidRepository(context).insertRoadAid(RoadAid(lastElement))
                try {
                    // startService can throw on newer Android versions when the app is in the
                    // background. The exception is caught and only logged.
                    context.startService(
                        Intent(context, CheckStatusRoadAidService::class.java).putExtra(
                            StringConstants.ROAD_AID_INTENT_DATA, lastElement.IdSolicitud
                        )
                    )
                } catch (e: Exception) {
                    Log.e(this::class.java.simpleName, "Starting service on background.", e)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs when the view is destroyed. Responses that still arrive are handled by the
        // isVisible checks and the try/catch in updateInvoiceQuantity.
        RequestManager.cancelAll()
    }

    /**
     * init creates a new fragment and stores it, and getInstance returns the most recent one.
     * Because the field is lateinit, calling getInstance before init throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        private lateinit var instance: Fragment
        private fun setInstance(frag: Fragment) {
            instance = frag
        }

        fun getInstance(): Fragment {
            return instance
        }

        fun init(): Fragment {
            setInstance(DashBoardFragment())
            return getInstance()
        }
    }
}
