/*
 * Holds one process-wide Volley request queue behind a lazily created singleton; the companion
 * functions manage that instance, and addToRequestQueue sends requests through its queue.
 */
package com.ralvovex.rcomovil.web.commons

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.toolbox.Volley

class RequestManager private constructor(context: Context) {

    val requestQueue by lazy { Volley.newRequestQueue(context) }

    companion object {
        @Volatile
        private var instance: RequestManager? = null

        fun getInstance(context: Context): RequestManager {
            // The second check under the lock stops two racing threads from each building an
            // instance.
            return instance ?: synchronized(this) {
                instance ?: RequestManager(context).also { instance = it }
            }
        }

        fun init(context: Context) {
            instance = RequestManager(context)
        }

        fun stop() {
            instance?.requestQueue?.stop()
            // Clearing the field lets the next getInstance build a fresh queue instead of
            // returning the stopped one.
            instance = null
        }

        fun cancelAll() {
            instance?.requestQueue?.cancelAll { true }
        }
    }

    fun <T> addToRequestQueue(request: Request<T>) {
        Log.i(this::class.java.simpleName, "Adding request to the queue: URL $request")
        requestQueue.cache.clear()
        requestQueue.add(request)
    }
}
