/*
 * Shows a list of BillingProfile records in a RecyclerView, one row per profile, with
 * BillingProfileHolder keeping each row's two text views. Assigning a new list to dataAdapter
 * redraws all rows, and each bound row shows the profile's name and key.
 */
package com.ralvovex.rcomovil.ui.fragments.main.invoices.billing_profiles

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.database.entities.BillingProfile
import java.util.LinkedList

class BillingProfileAdapter : RecyclerView.Adapter<BillingProfileHolder>() {
    var dataAdapter: LinkedList<BillingProfile> = LinkedList()
        set(value) {
            // Only assigning a whole new list triggers the refresh; adding or removing items in
            // the current list sends no notification to the RecyclerView.
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BillingProfileHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself;
        // parent is still passed so the layout's params fit it.
        return BillingProfileHolder(
            inflater.inflate(
                R.layout.billing_profile_item,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return dataAdapter.size
    }

    override fun onBindViewHolder(holder: BillingProfileHolder, position: Int) {
        holder.billingProfileName.text = dataAdapter[position].name
        holder.billingProfileRfc.text = dataAdapter[position].key
    }
}
