/*
 * Sends a GET to the caller-supplied URL with an empty string as the body argument, typed for a
 * Gson JsonArray reply that goes to the listener.
 */
package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.web.commons.GSONRequest
import java.lang.reflect.Type

internal class GeoLocationApiRequest(override var context: Context, url: String, listener: Response.Listener<JsonArray>, errorListener: Response.ErrorListener) :
        GSONRequest<JsonArray>(Request.Method.GET,//GET
                url, "",//no data for send
                listener, errorListener) {

    /**
     * The anonymous TypeToken subclass keeps the generic type at runtime, which a plain class
     * literal would lose.
     */
    override var dataType: Type = object : TypeToken<JsonArray>() {}.type

}
