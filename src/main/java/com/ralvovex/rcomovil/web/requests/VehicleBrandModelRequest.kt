/*
 * Fetches vehicle brand and model records with a GET request and delivers them to the listener as
 * a Collection of VehiclesBrandModel entities.
 */
package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.database.entities.VehiclesBrandModel
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.URL_RCO
import java.lang.reflect.Type

class VehicleBrandModelRequest(context: Context, listener: Response.Listener<Collection<VehiclesBrandModel>>, errorListener: Response.ErrorListener)
    : GSONRequest<Collection<VehiclesBrandModel>>(Request.Method.GET, URL, "", listener, errorListener)
{
    override var dataType: Type = object : TypeToken<Collection<VehiclesBrandModel>>(){}.type
    override var context: Context = context
}

/**
 * This is a getter, not a stored value, so the path is appended to URL_RCO on every read. It is
 * visible only in this file.
 */
private val URL: String get() = "$URL_RCO/comando/vehiculos"
