/*
 * Volley error listener for user-history saves that ignores every error.
 */
package com.ralvovex.rcomovil.activities

import com.android.volley.Response
import com.android.volley.VolleyError

object SaveUserErrorListener : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
    }
}
