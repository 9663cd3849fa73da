/*
 * Posts arbitrary data to a PATH_REQUEST endpoint under URL_RCO and expects a UserResponse. The
 * path is also kept as a property so that error handling can differ by endpoint.
 */
package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.web.beans.UserResponse
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.URL_RCO
import java.lang.reflect.Type

/**
 * String concatenation appends the path value's toString form to URL_RCO, so that text must be the
 * endpoint suffix.
 */
class UserRequest(context: Context, private val path:PATH_REQUEST, data: Any, listener: Response.Listener<UserResponse>, errorListener: Response.ErrorListener)
    : GSONRequest<UserResponse>(Request.Method.POST, URL_RCO + path, data, listener, errorListener)
{
    override var dataType: Type = object : TypeToken<UserResponse>() {}.type
    override var context: Context = context

    // Login errors are passed through unchanged
    override fun parseNetworkError(volleyError: VolleyError?): VolleyError? {
        // Every path other than LOGIN goes through the base class's network-error parsing.
        return when(path){
            PATH_REQUEST.LOGIN -> volleyError
            else -> super.parseNetworkError(volleyError)
        }

    }
}
