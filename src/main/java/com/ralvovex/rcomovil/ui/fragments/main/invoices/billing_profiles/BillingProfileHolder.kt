/*
 * Looks up a billing profile row's two text views once, when the holder is created, so
 * BillingProfileAdapter can set their text on every bind without searching again.
 */
package com.ralvovex.rcomovil.ui.fragments.main.invoices.billing_profiles

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvovex.rcomovil.R

class BillingProfileHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val billingProfileName: TextView = itemView.findViewById(R.id.billinBussinessName)
    val billingProfileRfc: TextView = itemView.findViewById(R.id.billingProfileRfc)
}
