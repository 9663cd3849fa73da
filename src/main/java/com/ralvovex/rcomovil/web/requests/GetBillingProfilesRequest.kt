/*
 * Requests billing profiles by GET, with String.format substituting apiToken into URL_RCO joined
 * with the billing-profiles path. It passes an empty map as the body and types the reply as
 * GetBillingProfilesResponse.
 */
package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.URL_RCO
import java.lang.reflect.Type

internal class GetBillingProfilesRequest(override var context: Context, apiToken: String, listener: Response.Listener<GetBillingProfilesResponse>, errorListener: Response.ErrorListener) :
        GSONRequest<GetBillingProfilesResponse>(Request.Method.GET,//GET
                String.format("$URL_RCO${PATH_REQUEST.GET_BILLING_PROFILES}", apiToken), mapOf<String, String>(), //no data for send
                listener, errorListener)  {

    /**
     * The anonymous TypeToken subclass captures the full type for GSONRequest.
     */
    override var dataType: Type = object : TypeToken<GetBillingProfilesResponse>() {}.type

}
