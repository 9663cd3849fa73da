/*
 * Posts a String-to-String map to the RESET_PASSWORD path on URL_FACTURACION_BETA and parses the
 * reply as a String-to-String map. It sends the token as an authorization header only when one is
 * given. It makes a single attempt with Volley's default timeout.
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
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.URL_FACTURACION_BETA
import java.lang.reflect.Type

class RecoverPasswordRequest(context: Context, data: Map<String, String>, private val token: String?,
                             listener: Response.Listener<Map<String, String>>, errorListener: Response.ErrorListener) :
        GSONRequest<Map<String, String>>(Request.Method.POST, URL_FACTURACION_BETA + PATH_REQUEST.RESET_PASSWORD, data, listener, errorListener) {

    override var context: Context = context
    /**
     * The TypeToken keeps the generic Map<String, String> type, which a plain class literal would
     * lose to erasure.
     */
    override var dataType: Type = object : TypeToken<Map<String, String>>() {}.type

    /**
     * Runs after the parent constructor, so this policy replaces any retry policy set there.
     */
    init {
        //Configure the time out for the recover password request avoid retry the operation
        retryPolicy = DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,//timeout in millisecond
                0,//no retries
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
    }

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        // A null or empty token sends the parent's headers unchanged; any other token is formatted
        // into AUTHORIZATION_VALUE and added to a copy.
        if(token == null || token.isEmpty()){
            return super.getHeaders()
        }else{
            val headers = HashMap(super.getHeaders())
            headers[StringConstants.AUTHORIZATION_HEADER] = String.format(StringConstants.AUTHORIZATION_VALUE, token)
            return headers
        }
    }

    override fun parseNetworkError(volleyError: VolleyError?): VolleyError? {
        return volleyError
    }


}
