/*
 * Shows the locally stored billing profiles in a list, lets the user pull to refresh them through
 * the controller, swipe a row away to delete it, and open a form for a new profile. A view model's
 * live list feeds the adapter. A swipe removes the row on screen first, then asks the server to
 * delete it. Only when the server succeeds is the profile removed from the local repository and an
 * undo offered in a snackbar. The repository is set up in onViewCreated from the host activity and
 * is used later by the delete and undo callbacks.
 */
package com.ralvovex.rcomovil.ui.fragments.main.invoices.billing_profiles

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Response
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.activities.MainActivity
import com.ralvovex.rcomovil.database.entities.BillingProfile
import com.ralvovex.rcomovil.database.repositories.CatalogInvoiceRepository
import com.ralvovex.rcomovil.tools.SwipeToDeleteCallback
import com.ralvovex.rcomovil.ui.fragments.MyFragmentManager
import com.ralvovex.rcomovil.ui.models.BillingProfileModel
import com.ralvovex.rcomovil.web.beans.BillingProfileResponse
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.controllers.BillingProfilesController
import java.beans.PropertyChangeListener
import java.util.LinkedList

class BillingProfilesFragment : Fragment() {
    private lateinit var catalogInvoiceRepository: CatalogInvoiceRepository
    /**
     * Created with the fragment rather than with the view, so the same adapter is attached again
     * each time the view is rebuilt.
     */
    private val adapter = BillingProfileAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.billing_profiles_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ExtendedFloatingActionButton>(R.id.actionAddNewProfile)
            .setOnClickListener { newProfile() }

        val model: BillingProfileModel = ViewModelProvider(this).get(BillingProfileModel::class.java)

        model.getAll().observe(viewLifecycleOwner, Observer<List<BillingProfile>> {
            // Each emission replaces the adapter's whole list with a new LinkedList copy, so
            // swipes remove items from the copy and not from the observed list.
            adapter.dataAdapter = LinkedList(it)
        })

        // The repository, the list's layout manager, the swipe helper and the refresh listener all
        // take the host activity as their context, so they are set up only when one is attached.
        activity?.let {
            catalogInvoiceRepository = CatalogInvoiceRepository(it)
            requireView().findViewById<RecyclerView>(R.id.billingProfilesList).let { list ->
                list.layoutManager = LinearLayoutManager(it)
                list.adapter = adapter
            }
            // Swipe-to-delete works on the same RecyclerView that shows the adapter.
            ItemTouchHelper(swipeToDeleteCallBack(it)).attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.billingProfilesList))
            initRefreshLayout(it)
        }
    }

    override fun onResume() {
        super.onResume()
        activity?.let {
            (it as MainActivity).setToolbarTitle(R.string.title_billing_profiles)
            it.findViewById<Toolbar>(R.id.mainToolbar).navigationIcon =
                ContextCompat.getDrawable(it, R.drawable.ic_arrow_back)
            it.findViewById<Toolbar>(R.id.mainToolbar).logo = null
        }
    }

    private fun initRefreshLayout(context: Context) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshProfiles).setOnRefreshListener {
            BillingProfilesController.getInstance().getProfiles(context,
              PropertyChangeListener {
                  // The callback only stops the refresh spinner; it does not look at the event it
                  // receives.
                  requireView().findViewById<SwipeRefreshLayout>(R.id.refreshProfiles).isRefreshing =
                    false
              }
            )
        }
    }

    private fun newProfile() {
        context?.let {
            MyFragmentManager.getInstance().replaceFragment(
                NewBillingProfileFragment(),
                R.id.mainContainer
            )
        }
    }

    private fun swipeToDeleteCallBack(context: Context) =
        object : SwipeToDeleteCallback(context) {
            override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {
                // The row leaves the adapter before the server answers, so it disappears at once
                // even though the server deletion is still pending.
                val deleteProfile: BillingProfile = adapter.dataAdapter.removeAt(holder.adapterPosition)
                // The holder still reports its old position, so the same index is announced as
                // removed and the row animates out.
                adapter.notifyItemRemoved(holder.adapterPosition)
                // Only a success listener is passed, so the local delete and the snackbar happen
                // only after the server confirms.
                BillingProfilesController.getInstance().deleteProfile(context, deleteProfile,
                  Response.Listener { onProfileDeletedResponse(deleteProfile) })
            }
        }

    fun onProfileDeletedResponse(profile: BillingProfile) {
        // The local copy is deleted first, then the undo snackbar is shown, but only while the
        // fragment still has a view.
        catalogInvoiceRepository.deleteBillingProfile(profile)
        view?.let {
            Snackbar.make(
                it,
                getString(R.string.message_deleted_profile, profile),
                Snackbar.LENGTH_LONG
            ).setAction(R.string.undo, onSnackBarClickListener(profile)).show()
        }
    }

    // Undo: saves the deleted profile again on the server and stores the returned one locally
    private fun onSnackBarClickListener(deletedProfile: BillingProfile): View.OnClickListener {
        return View.OnClickListener {
            context?.let {
                BillingProfilesController.getInstance().requetSaveNewProfile(deletedProfile, it,
                  Response.Listener<BillingProfileResponse> { response ->
                      catalogInvoiceRepository.insertBillingProfile(
                        BillingProfile(
                          response.perfil_factura
                        )
                      )
                  }
                )
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // All pending requests are cancelled through RequestManager when the view is destroyed.
        RequestManager.cancelAll()
    }

}
