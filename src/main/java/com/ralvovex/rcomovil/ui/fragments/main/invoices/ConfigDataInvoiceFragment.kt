/*
 * Lets the user pick a billing profile, a business and a way to pay from three spinners before
 * moving on to ticket entry. When the view is created it asks ManagerInvoicesController to
 * download catalogs and observes three view models. Each list that arrives is drawn into its own
 * included spinner layout through one shared helper. That helper's listener stores the picked item
 * in one of three fields, chosen by the item's runtime type. The Next button checks the three
 * adapters in order and, only when all have items, passes the three selections in a bundle to
 * AddTicketFragment.
 */
package com.ralvovex.rcomovil.ui.fragments.main.invoices

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.activities.MainActivity
import com.ralvovex.rcomovil.database.entities.BillingProfile
import com.ralvovex.rcomovil.database.entities.Business
import com.ralvovex.rcomovil.database.entities.InvoiceCatalog
import com.ralvovex.rcomovil.database.entities.WayToPay
import com.ralvovex.rcomovil.tools.CheckAppPermmisions
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.ui.adapters.SpinnerAdapter
import com.ralvovex.rcomovil.ui.fragments.MyFragmentManager
import com.ralvovex.rcomovil.ui.fragments.main.invoices.billing_profiles.BillingProfilesFragment
import com.ralvovex.rcomovil.ui.fragments.main.invoices.billing_profiles.NewBillingProfileFragment
import com.ralvovex.rcomovil.ui.fragments.main.invoices.tickets.AddTicketFragment
import com.ralvovex.rcomovil.ui.models.BillingProfileModel
import com.ralvovex.rcomovil.ui.models.BusinessModel
import com.ralvovex.rcomovil.ui.models.WayToPayModel
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.controllers.BillingProfilesController
import com.ralvovex.rcomovil.web.controllers.ManagerInvoicesController

import java.util.Locale

class ConfigDataInvoiceFragment : Fragment() {

    /**
     * These three fields are set only by the spinner listener from onItemSelected, and each stays
     * null until its spinner reports a selection.
     */
    private var selectedProfile: BillingProfile? = null
    private var selectedWayToPay: WayToPay? = null
    private var selectedBusiness: Business? = null

    companion object{
        /**
         * The lateinit static holds the fragment made by the last init() call, and calling
         * getInstance() before any init() throws UninitializedPropertyAccessException.
         */
        private lateinit var instance: Fragment

        private fun setInstance(mFrag: Fragment){
            instance = mFrag
        }

        fun getInstance(): Fragment {
            return instance
        }

        fun init(): Fragment{
            setInstance(ConfigDataInvoiceFragment())
            return getInstance()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The write-storage request runs every time the view is created, not once per fragment.
        activity?.apply {
            requestPermissions(this)
        }
        // Without this flag the options menu callbacks below would not be called for this
        // fragment.
        setHasOptionsMenu(true)

        return inflater.inflate(R.layout.config_data_invoice_fragment, container, false)
    }

    /**
     * The empty lambda means nothing runs here on success. A denial is handled in
     * onRequestPermissionsResult, which matches on the same WRITE_PERMISSION_CODE.
     */
    fun requestPermissions(activity: FragmentActivity){
        CheckAppPermmisions.checkPermission(
                activity,
                {},
                CheckAppPermmisions.WRITE_PERMISSION_CODE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    override fun onResume() {
        super.onResume()
        (activity as MainActivity).setToolbarTitle(R.string.title_invoice)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ManagerInvoicesController.getInstance().downloadCatalogs(requireContext())

        // Each init observes with viewLifecycleOwner, so the observers end when the view is
        // destroyed and can safely call requireView().
        initBillingProfiles()
        initBusiness()
        initWayTpPay()

        requireView().findViewById<ExtendedFloatingActionButton>(R.id.invoiceNext).setOnClickListener {
            onInvoiceNextClickListener()
        }
    }

    /**
     * The view passed in is an included layout root. Every include reuses the ids spinner and
     * title, so both lookups must be scoped to that root rather than to the fragment's view.
     */
    private fun renderSpinnerView(view: View, titleId: Int, data: List<InvoiceCatalog>) {
        val spinner = view.findViewById<Spinner>(R.id.spinner)

        spinner.onItemSelectedListener = onItemSelected(view)

        // Each new list from the observer replaces the adapter with a fresh copy of the list.
        spinner.adapter = SpinnerAdapter(
                requireContext(),
                ArrayList(data)
        )

        val titleView = view.findViewById<TextView>(R.id.title)
        titleView.text = getString(titleId)
    }

    private fun initWayTpPay() {
        val model = ViewModelProvider(this)[WayToPayModel::class.java]

        model.getAll().observe(viewLifecycleOwner) { list ->
            list?.apply {
                val view = requireView().findViewById<View>(R.id.spinnerWayToPay)
                renderSpinnerView(view, R.string.prompt_way_to_pay, list)
            }
        }
    }

    private fun initBusiness() {
        val model = ViewModelProvider(this)[BusinessModel::class.java]

        model.getAll().observe(viewLifecycleOwner) { list ->
            list?.apply {
                val view = requireView().findViewById<View>(R.id.spinnerBusiness)
                renderSpinnerView(view, R.string.prompt_business, list)
            }
        }
    }

    private fun initBillingProfiles(){
        val model = ViewModelProvider(this)[BillingProfileModel::class.java]

        model.getAll().observe(viewLifecycleOwner) { list ->
            list?.apply {
                // An empty local list triggers a profile fetch. The empty list is still rendered,
                // so Next shows the add-profile dialog until the observed list has items.
                if (list.isEmpty()) {
                    val controller = BillingProfilesController.getInstance()
                    controller.getProfiles(requireContext())
                }
                val view = requireView().findViewById<View>(R.id.spinnerBillingProfile)
                renderSpinnerView(view, R.string.prompt_business_name, list)
            }
        }
    }


    private fun onInvoiceNextClickListener(){
        // The checks run in the order profile, business, way to pay, and only the first empty
        // spinner is reported. For example, with profiles present but no businesses, the user sees
        // the missing-info message for the business prompt and never reaches the way-to-pay check.
        val adapterBusinessProfile = requireView().findViewById<View>(R.id.spinnerBillingProfile).findViewById<Spinner>(R.id.spinner).adapter
        if (adapterBusinessProfile.isEmpty) {
            AlertDialog.Builder(requireContext())
                    .setMessage(R.string.error_message_add_profile)
                    .setPositiveButton(R.string.add_profile){ _, _ ->
                        MyFragmentManager.getInstance().replaceFragment(NewBillingProfileFragment(), R.id.mainContainer)
                    }.show()
        }else {
            val adapterBusiness = requireView().findViewById<View>(R.id.spinnerBusiness).findViewById<Spinner>(R.id.spinner).adapter

            if (adapterBusiness.isEmpty) {
                AlertDialog.Builder(requireContext())
                        .setMessage(getString(R.string.error_message_missing_info, getString(R.string.prompt_business).lowercase(Locale.ROOT)))
                        .setPositiveButton(R.string.ok, null).show()
            }else {
                val adapterWayToPay = requireView().findViewById<View>(R.id.spinnerWayToPay).findViewById<Spinner>(R.id.spinner).adapter

                if (adapterWayToPay.isEmpty) {
                    AlertDialog.Builder(requireContext())
                            .setMessage(getString(R.string.error_message_missing_info, getString(R.string.prompt_way_to_pay).lowercase(Locale.ROOT)))
                            .setPositiveButton(R.string.ok, null).show()
                }else{
                    // Non-empty adapters do not prove a listener call has happened, so a field put
                    // into the bundle can still be null.
                    val bundle = Bundle().apply {
                        putSerializable(StringConstants.BILLING_PROFILE, selectedProfile)
                        putSerializable(StringConstants.WAY_TO_PAY, selectedWayToPay)
                        putSerializable(StringConstants.BUSINESS, selectedBusiness)
                    }
                    MyFragmentManager.getInstance().replaceFragment(AddTicketFragment(), R.id.mainContainer, bundle)
                }
            }
        }
    }

    /**
     * One listener factory serves all three spinners. The runtime type of the chosen item, not the
     * spinner it came from, decides which field is updated.
     */
    private fun onItemSelected(selectedView: View): AdapterView.OnItemSelectedListener {
        return object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The item is read through the include's own spinner adapter, found from
                // selectedView, rather than through the parent argument.
                val adapter = selectedView.findViewById<Spinner>(R.id.spinner).adapter

                when (val obj: Any = adapter.getItem(position)){
                    is BillingProfile ->{
                        selectedProfile = obj
                    }

                    is WayToPay ->{
                        selectedWayToPay = obj
                    }

                    is Business ->{
                        selectedBusiness = obj
                    }

                    else ->{
                        // Any item that is not a profile, a way to pay or a business is only
                        // logged, and no selection changes.
                        Log.e(this::class.java.simpleName, "Unexpected value: ${obj::class.java}")
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // not necessary: an empty list leaves nothing to select
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.invoices_perfil_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            // This menu item leaves the invoice setup for the list of billing profiles.
            R.id.menuInvoicePerfil ->{
                MyFragmentManager.getInstance().replaceFragment(BillingProfilesFragment(), R.id.mainContainer)
                true
            }

            else -> {
                // Other items go to the default handling, which leaves them to other handlers.
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty grantResults array, as for a cancelled request, also counts as not granted and
        // shows the dialog. Results for other request codes are ignored.
        if (!grantResults.contains(PackageManager.PERMISSION_GRANTED) && requestCode == CheckAppPermmisions.WRITE_PERMISSION_CODE){
            activity?.apply {
                // The dialog cannot be cancelled, so its only button asks again. The user is asked
                // repeatedly until the permission is granted.
                AlertDialog.Builder(this)
                    .setMessage(R.string.message_internal_storage_permission)
                    .setPositiveButton(R.string.grant_permission) { _, _ ->
                        requestPermissions(this)
                    }.setCancelable(false)
                    .show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The call runs on every view teardown, after the superclass handling.
        RequestManager.cancelAll()
    }
}
