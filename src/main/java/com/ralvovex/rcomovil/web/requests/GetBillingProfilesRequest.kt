package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import java.lang.reflect.Type

internal class GetBillingProfilesRequest(override var context: Context, apiToken: String, listener: Response.Listener<GetBillingProfilesResponse>, errorListener: Response.ErrorListener) :
        GSONRequest<GetBillingProfilesResponse>(Request.Method.GET,//GET
                String.format("http://api-host.example/api${PATH_REQUEST.GET_BILLING_PROFILES}", apiToken), mapOf(), //no data for send
                listener, errorListener)  {

    override var dataType: Type = object : TypeToken<GetBillingProfilesResponse>() {}.type

}
