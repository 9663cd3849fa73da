/*
 * Builds Volley requests that send an object as Gson JSON and parse the reply into a type each
 * subclass supplies. The constructor serializes the payload before the Volley request exists.
 * parseNetworkResponse then decodes the body and schedules a fallback delivery 5 seconds later,
 * and deliverResponse cancels that fallback when Volley delivers normally. A 401 error also shows
 * a non-cancelable dialog whose button logs the user out. Subclasses must provide dataType and
 * context.
 */
package com.ralvovex.rcomovil.web.commons

import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.web.controllers.ManagerUserController
import java.lang.reflect.Type
import java.nio.charset.Charset
import org.jetbrains.anko.runOnUiThread

/**
 * Each access reads the system property again and falls back to the fixed default only when the
 * property is unset.
 */
val URL_FACTURACION: String get() = System.getProperty("rcomovil.url.facturacion", "http://203.0.113.10:9000/api")
val URL_FACTURACION_BETA: String get() = System.getProperty("rcomovil.url.facturacion.beta", "http://203.0.113.10:9001/api") //--Beta
val URL_RCO: String get() = System.getProperty("rcomovil.url.rco", "http://rco-api.example/api")

abstract class GSONRequest<T>(
        mMethod: Int,
        url: String,
        data: Any,
        private val listener: Response.Listener<T>,
        errorListener: Response.ErrorListener
) : JsonRequest<T>(mMethod, url, getJSON(data), listener, errorListener) {
    companion object {

        /**
         * This runs inside the superclass constructor call, so it must not rely on subclass state;
         * if the exception is caught, the request body is empty.
         */
        fun getJSON(data: Any): String {
            return try {
                Log.d("Sending JSON-", data.javaClass.simpleName)
                Gson().toJson(data)
            } catch (e: JsonSyntaxException) {
                Log.e("JsonSyntaxException", e.cause.toString(), e)
                ""
            }
        }

        /**
         * The body is decoded with the charset HttpHeaderParser takes from the headers. A null
         * response or null headers gives "", and null data decodes to an empty string.
         */
        fun networkResponseToString(response: NetworkResponse?): String {
            return if (response != null && response.headers != null) {
                val data = (if (response.data == null) ByteArray(0) else response.data)!!
                val charset =
                        Charset.forName(HttpHeaderParser.parseCharset(response.headers))
                String(data, charset)
            } else {
                ""
            }
        }

        /**
         * Any failure, including a missing network response, is logged and turned into null; Gson
         * also returns null for an empty body.
         */
        fun <T> getDataError(error: VolleyError?, type: TypeToken<T>): T? {
            return try {
                val response = error?.networkResponse
                val mapper = Gson()
                mapper.fromJson<T>(networkResponseToString(response), type.type)
            } catch (e: Exception) {
                Log.e("Error", "Error al formatear JSON", e)
                null
            }
        }
    }

    // The handler binds to the looper of the thread that builds the request, so the fallback runs
    // on that thread.
    private var mHandler: Handler = Handler()



    // It starts as a no-op, so removeCallbacks in deliverResponse does no harm before any parse
    // has happened.
    private var mRunnable: Runnable = Runnable { }

    init {
        retryPolicy = DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
    }

    override fun deliverResponse(response: T) {
        Log.d(this.javaClass.simpleName, "deliverResponse(response: $response)")
        Log.d(this.javaClass.simpleName, "deliverResponse(mRunnable: $mRunnable)")
        // This removes the pending fallback so it cannot call the listener a second time.
        mHandler.removeCallbacks(mRunnable)
        listener.onResponse(response)
    }


    // These headers replace any from the superclass; every request sends only the JSON content
    // type and X-Requested-With.
    override fun getHeaders(): MutableMap<String, String> {
        return mapOf(
                StringConstants.HEADER_CONTENT_TYPE to StringConstants.APPLICATION_JSON,
                "X-Requested-With" to "XMLHttpRequest"
        ) as MutableMap<String, String>
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> {

        return try {
            Log.d(this.javaClass.simpleName, "RAW RESPONSE: ${networkResponseToString(response)}")
            // A body Gson cannot read, such as malformed JSON, throws here and goes to the catch,
            // so no fallback is scheduled.
            val parsed = Gson().fromJson<T>(networkResponseToString(response), dataType)
            val res = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response))
            // Entrega de respaldo si la respuesta no se ha entregado en 5 segundos
            mRunnable = Runnable {
                Log.w(this.javaClass.simpleName, "Runnable: $response)")
                deliverResponse(res.result)
            }
            Log.d(this.javaClass.simpleName, "parseNetworkResponse(mRunnable: $mRunnable)")
            // After 5000 ms the fallback calls deliverResponse itself, unless a normal delivery
            // has already removed it.
            mHandler.postDelayed(mRunnable, 5000L)
            return res
        } catch (e: Exception) {
            Log.e(this.javaClass.simpleName, "RAW RESPONSE Error", e)
            Response.error(ParseError(e))
        }
    }

    override fun parseNetworkError(volleyError: VolleyError?): VolleyError? {
        // Only status 401 shows the dialog; every error, 401 included, is still passed to super
        // and so reaches the error listener.
        if (volleyError?.networkResponse?.statusCode == 401) {
            context.runOnUiThread {
                try {
                    AlertDialog.Builder(context)
                            .setTitle(R.string.error_request_token_alert_title)
                            .setMessage(R.string.error_request_token_alert_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.error_request_token_alert_action) { _, _ ->
                                ManagerUserController.getInstance().logout(context)
                            }.show()
                } catch (e: RuntimeException) {
                    Log.w(this@GSONRequest.javaClass.simpleName, "Showing alert dialog", e)
                }
            }
        }
        return super.parseNetworkError(volleyError)
    }

    override fun toString(): String {
        return "URL $url || Method $method"
    }

    // This is read only when a response is parsed, never during construction.
    abstract var dataType: Type

    // This is used to reach the UI thread, to build the 401 dialog and to log out.
    abstract var context: Context
}
