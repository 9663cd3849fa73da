/*
 * Generic request that sends a RoadAidBean as the body to URL_RCO plus the given path, with the
 * HTTP method and reply Type chosen by the caller.
 */
package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.Response
import com.ralvovex.rcomovil.web.beans.RoadAidBean
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.URL_RCO
import java.lang.reflect.Type

class RoadAidRequest<T>(override var context: Context, requestMethod: Int, path: String, data: RoadAidBean, responseType: Type,
                        listener: Response.Listener<T>, errorListener: Response.ErrorListener) : GSONRequest<T>(requestMethod,
        URL_RCO + path,
        data, //bean type for send data
        listener, errorListener) {

    /**
     * responseType should describe T, the type the listener receives, since the compiler cannot
     * check this.
     */
    override var dataType: Type = responseType

}
