/*
 * Sends a POST whose body is a map of String to Long to URL_FACTURACION plus a caller-given path,
 * with the token added as an authorization header. The listener gets the raw Volley
 * NetworkResponse. Because parseNetworkResponse is overridden, the body bytes, status and headers
 * reach the listener unparsed, which suits a file download.
 */
package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.URL_FACTURACION
import java.lang.reflect.Type

internal class DownloadFileRequest(override var context: Context, private val token: String, pathRequest: String, dataBean: Map<String, Long>, listener: Response.Listener<NetworkResponse>, errorListener: Response.ErrorListener) :
    GSONRequest<NetworkResponse>(Request.Method.POST,//POST
        URL_FACTURACION + pathRequest, dataBean, //bean type for send data
        listener, errorListener) {

    override var dataType: Type = object : TypeToken<NetworkResponse>() {}.type

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        // Copies the parent's headers into a new map, so the token is added without changing the
        // map the parent returned.
        val headers = HashMap<String, String>(super.getHeaders())
        headers[StringConstants.AUTHORIZATION_HEADER] = String.format(StringConstants.AUTHORIZATION_VALUE, token)
        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> {
        // parseCacheHeaders builds the cache entry from the response headers; the response itself
        // is passed on unchanged.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun parseNetworkError(volleyError: VolleyError?): VolleyError? {
        return volleyError
    }

}
