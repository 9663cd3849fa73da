/*
 * Volley success handler for the invoice filter request: it replaces the adapter's data with the
 * returned invoices rather than appending them, refreshes the list, and only then closes the
 * loading dialog if it is still showing. An empty result leaves the list empty.
 */
package com.ralvovex.rcomovil.ui.fragments.main.dashboard

import androidx.appcompat.app.AlertDialog

import com.android.volley.Response
import com.ralvovex.rcomovil.web.beans.SearchInvoiceBean

internal class FilteredInvoicesListener(
    private val dialog: AlertDialog,
    private val clickListener: FilterInvoicesOnClick
) :
    Response.Listener<Collection<SearchInvoiceBean.Response>> {
    override fun onResponse(collection: Collection<SearchInvoiceBean.Response>) {
        clickListener.fragment.adapter.dataAdapter.clear()
        clickListener.fragment.adapter.dataAdapter.addAll(collection)
        clickListener.fragment.adapter.notifyDataSetChanged()
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
