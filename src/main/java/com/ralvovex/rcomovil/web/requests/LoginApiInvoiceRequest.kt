/*
 * Sends a request to URL_FACTURACION followed by a PATH_REQUEST value, with an HTTP method and
 * body chosen by the caller, and parses the reply as UserResponseAPI. The token is optional: when
 * it is null or empty, only the parent's headers go out; otherwise an authorization header is
 * added to a copy of them.
 */
package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.web.beans.UserResponseAPI
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.URL_FACTURACION
import java.lang.reflect.Type

class LoginApiInvoiceRequest(context: Context, path: PATH_REQUEST, method: Int, data: Any, private val token: String?,
                             listener: Response.Listener<UserResponseAPI>, errorListener: Response.ErrorListener) :
        GSONRequest<UserResponseAPI>(method, URL_FACTURACION + path, data, listener, errorListener) {

    override var context: Context = context
    override var dataType: Type = object : TypeToken<UserResponseAPI>() {}.type

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        if(token == null || token.isEmpty()){
            // Returns the parent's map itself, not a copy.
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
