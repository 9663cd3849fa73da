/*
 * Sends a UserHistory to any path under URL_RCO using a method the caller chooses. The caller also
 * supplies the response Type, which has to agree with T, since nothing here checks it.
 */
package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.Response
import com.ralvovex.rcomovil.web.beans.UserHistory
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.URL_RCO
import java.lang.reflect.Type

class UserHistoryRequest<T>(context: Context, path:String, method:Int, data: UserHistory, type: Type, listener: Response.Listener<T>, errorListener: Response.ErrorListener)
    : GSONRequest<T>(method, URL_RCO + path, data, listener, errorListener)
{
    override var dataType: Type = type
    override var context: Context = context
}
