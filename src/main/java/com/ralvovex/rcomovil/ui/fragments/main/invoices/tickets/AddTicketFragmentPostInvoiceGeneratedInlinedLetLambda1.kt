package com.ralvovex.rcomovil.ui.fragments.main.invoices.tickets

import androidx.fragment.app.FragmentActivity

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.ralvovex.rcomovil.web.beans.ValidationResponse

internal class AddTicketFragmentPostInvoiceGeneratedInlinedLetLambda1(
    private val id: Long,
    private val context: FragmentActivity,
    private val fragment: AddTicketFragment,
    private val response: ValidationResponse
) : Response.Listener<NetworkResponse>
{
    override fun onResponse( pdfData: NetworkResponse )
    {
        fragment.onDownloadPDFComplete(pdfData, id)
    }
}
