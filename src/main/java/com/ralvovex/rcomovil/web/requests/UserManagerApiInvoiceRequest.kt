/*
 * Builds a request to any PATH_REQUEST path under URL_FACTURACION, with an HTTP method and body
 * chosen by the caller, and expects a map with string keys in reply. The authorization header is
 * added only when a token is present.
 */
package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.Response
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.URL_FACTURACION
import java.lang.reflect.Type

class UserManagerApiInvoiceRequest(context: Context, path:PATH_REQUEST, method:Int, data: Any, private val token: String?, listener: Response.Listener<HashMap<String, Any>>, errorListener: Response.ErrorListener)
    : GSONRequest<HashMap<String, Any>>(method, URL_FACTURACION + path, data, listener, errorListener)
{
    override var dataType: Type = object : TypeToken<HashMap<String, Any>>(){}.type
    override var context: Context = context

    override fun getHeaders(): MutableMap<String, String>
    {
        // A null or empty token returns the base headers unchanged, so the request is sent without
        // authorization.
        if(token.isNullOrEmpty()) return super.getHeaders()

        // The headers are copied before the entry is added, so the parent's possibly immutable map
        // is never modified.
        val params = HashMap<String, String>(super.getHeaders())
        params[StringConstants.AUTHORIZATION_HEADER] = String.format(StringConstants.AUTHORIZATION_VALUE, token)
        return params
    }
}
