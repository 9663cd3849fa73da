/*
 * Sends a POST with a SearchInvoiceBean to the invoice search path under URL_FACTURACION through
 * GSONRequest and expects a collection of SearchInvoiceBean.Response back. dataType names that
 * reply type, and getHeaders attaches the token as authorization.
 */
package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.web.beans.SearchInvoiceBean
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.URL_FACTURACION
import java.lang.reflect.Type

class SearchInvoiceRequest(context: Context, private val token: String, dataBean: SearchInvoiceBean, listener: Response.Listener<Collection<SearchInvoiceBean.Response>>, errorListener: Response.ErrorListener)
    : GSONRequest<Collection<SearchInvoiceBean.Response>>(Request.Method.POST, URL_FACTURACION + PATH_REQUEST.SEARCH_INVOICE, dataBean, listener, errorListener)
{
    /**
     * An anonymous TypeToken subclass keeps the full generic Collection type, which a plain class
     * reference would lose to erasure.
     */
    override var dataType: Type = object : TypeToken<Collection<SearchInvoiceBean.Response>>(){}.type
    override var context: Context = context

    override fun getHeaders(): MutableMap<String, String>
    {
        // The base headers are copied into a new map, so adding an entry never touches the
        // parent's map, which in Volley may be immutable.
        val params = HashMap<String, String>(super.getHeaders())
        // The token fills the placeholder in the AUTHORIZATION_VALUE format pattern.
        params[StringConstants.AUTHORIZATION_HEADER] = String.format(StringConstants.AUTHORIZATION_VALUE, token)
        return params
    }

    // Network errors are handed to the listener unchanged
    override fun parseNetworkError(volleyError: VolleyError?): VolleyError? {
        return volleyError
    }
}
