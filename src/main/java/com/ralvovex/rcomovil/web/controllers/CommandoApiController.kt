/*
 * Queues read-only requests to the Comando API, one method per resource, and hands the decoded
 * result to the caller's listener. The methods differ only in the path constant they send and in
 * the Gson TypeToken that tells ComandoRequest which map of collections to build from the
 * response. Callers may pass their own error listener. Otherwise branch types and branches log the
 * failure, while accidents and messages drop it silently. Shared access goes through the lazily
 * created instance property.
 */
package com.ralvovex.rcomovil.web.controllers

import android.content.Context
import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.tools.DateUtils
import com.ralvovex.rcomovil.web.beans.Accident
import com.ralvovex.rcomovil.web.beans.AdsBean
import com.ralvovex.rcomovil.web.beans.Branch
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.requests.ComandoRequest

class CommandoApiController {
    companion object {
        @Volatile private var controllerInstance: CommandoApiController? = null
        val instance: CommandoApiController
            get() {
                return controllerInstance ?: synchronized(this) {
                    controllerInstance ?: CommandoApiController()
                        .also { controllerInstance = it }
                }
            }
    }

    fun getAllBranchesTypes(context: Context, listener: Response.Listener<Map<String, Collection<String>>>,
                      errorListener: Response.ErrorListener = Response.ErrorListener { error -> Log.e(javaClass.simpleName, "getAllBranchesTypes", error) })
    {
        RequestManager.getInstance(context).addToRequestQueue(
                ComandoRequest(
                        context, PATH_REQUEST.COMANDO_BRANCHES_TYPES.toString(),
                        object : TypeToken<Map<String, Collection<String>>?>() {}.type,
                        listener, errorListener
                )
        )
    }

    fun getAllBranches(context: Context, listener: Response.Listener<Map<String, Collection<Branch>>>,
                      errorListener: Response.ErrorListener = Response.ErrorListener { error -> Log.e(javaClass.simpleName, "getAllBranches", error) })
    {
        RequestManager.getInstance(context).addToRequestQueue(
                ComandoRequest(
                        context, PATH_REQUEST.COMANDO_BRANCHES.toString(),
                        object : TypeToken<Map<String, Collection<Branch>>?>() {}.type,
                        listener, errorListener
                )
        )
    }

    fun getAccidents(context: Context, listener: Response.Listener<Map<String, Collection<Accident>>>,
                      errorListener: Response.ErrorListener = object : Response.ErrorListener {
                          override fun onErrorResponse(error: VolleyError) { }
                      })
    {
        RequestManager.getInstance(context).addToRequestQueue(
                ComandoRequest(
                        context, String.format(PATH_REQUEST.COMANDO_ACCIDENTS.toString(),
                                DateUtils.instance.currentDate(DateUtils.DATE_PATTERN_JSON),
                                DateUtils.instance.currentDate(DateUtils.DATE_PATTERN_JSON)),
                        object : TypeToken<Map<String, Collection<Accident>>?>() {}.type,
                        listener, errorListener
                )
        )
    }

    fun getMessagesAds(context: Context, listener: Response.Listener<Map<String, Collection<AdsBean>>>,
                     errorListener: Response.ErrorListener = object : Response.ErrorListener {
                         override fun onErrorResponse(error: VolleyError) { }
                    })
    {
        RequestManager.getInstance(context).addToRequestQueue(
                ComandoRequest(
                        context, PATH_REQUEST.COMANDO_MESSAGES.toString(),
                        object : TypeToken<Map<String, Collection<AdsBean>>?>() {}.type,
                        listener, errorListener
                )
        )
    }


}
