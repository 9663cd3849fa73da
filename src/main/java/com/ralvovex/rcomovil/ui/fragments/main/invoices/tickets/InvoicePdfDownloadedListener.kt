/*
 * Passes a downloaded PDF response on to the ticket fragment, together with the id fixed when the
 * listener was built.
 */
package com.ralvovex.rcomovil.ui.fragments.main.invoices.tickets

import com.android.volley.NetworkResponse
import com.android.volley.Response

internal class InvoicePdfDownloadedListener(
    private val id: Long,
    private val fragment: AddTicketFragment
) : Response.Listener<NetworkResponse>
{
    override fun onResponse( pdfData: NetworkResponse )
    {
        fragment.onDownloadPDFComplete(pdfData, id)
    }
}
