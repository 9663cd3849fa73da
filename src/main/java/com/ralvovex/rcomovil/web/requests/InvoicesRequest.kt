/*
 * Posts an invoice bean of any type to URL_FACTURACION plus a path, with the token as an
 * authorization header, and expects a ValidationResponse back. The retry policy is set in init,
 * which runs after the parent constructor, so it replaces any policy the parent set.
 */
package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.web.beans.ValidationResponse
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.URL_FACTURACION
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

class InvoicesRequest<B : Any>(override var context: Context, private val token: String, dataBean: B, pathRequest: String, listener: Response.Listener<ValidationResponse>, errorListener: Response.ErrorListener) :
    GSONRequest<ValidationResponse>(Request.Method.POST, URL_FACTURACION + pathRequest, dataBean, listener, errorListener) {

    init {
        //Configure the time out for the invoice request operation is more time that default value, with no retry: a resent POST could invoice twice
        retryPolicy = DefaultRetryPolicy(
            TimeUnit.MINUTES.toMillis(5).toInt(),//timeout 5 minutes
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
    }

    override var dataType: Type = object : TypeToken<ValidationResponse>() {}.type

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        // Copies the parent headers into a new map before adding the token, leaving the parent's
        // map untouched.
        val headers = HashMap(super.getHeaders())
        headers[StringConstants.AUTHORIZATION_HEADER] = String.format(StringConstants.AUTHORIZATION_VALUE, token)
        return headers
    }

    override fun parseNetworkError(volleyError: VolleyError?): VolleyError? {
        // Returns the Volley error unchanged, so the error listener receives exactly what Volley
        // reported instead of anything the parent would produce.
        return volleyError
    }

}
