/*
 * Hands a downloaded XML response back to the ticket fragment, together with the activity, billing
 * profile and link id captured when the listener was built.
 */
package com.ralvovex.rcomovil.ui.fragments.main.invoices.tickets

import androidx.fragment.app.FragmentActivity

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.ralvovex.rcomovil.database.entities.BillingProfile

internal class InvoiceXmlDownloadedListener(
    val activity: FragmentActivity,
    val billingProfile: BillingProfile,
    val fragment: AddTicketFragment,
    val facturaLink: Long
) : Response.Listener<NetworkResponse>
{
    override fun onResponse( response: NetworkResponse )
    {
        fragment.onDownloadXML(activity, response, facturaLink, billingProfile)
    }
}
