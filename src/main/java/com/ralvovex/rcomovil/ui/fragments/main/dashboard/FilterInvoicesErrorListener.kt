/*
 * Volley error handler for the invoice filter request: it closes the loading dialog if it is still
 * open, then shows a short error toast using the context of the fragment held by the click
 * listener.
 */
package com.ralvovex.rcomovil.ui.fragments.main.dashboard

import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.android.volley.Response
import com.android.volley.VolleyError
import com.ralvovex.rcomovil.R

internal class FilterInvoicesErrorListener(
    private val dialog: AlertDialog,
    private val clickListener: FilterInvoicesOnClick
) :
    Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        Toast.makeText(
            clickListener.fragment.context,
            R.string.error_downloading_data,
            Toast.LENGTH_SHORT
        ).show()
    }
}
