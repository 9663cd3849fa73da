/*
 * Sends billing-profile requests (create, list, delete) through the shared request queue. Each
 * request is authenticated with the api_token of the user stored in preferences. Success callbacks
 * go straight to the caller, except for the list fetch. That fetch first turns the server profiles
 * into entities, stores them in the local repository and then reports them through a
 * property-change event. All three failure paths go to one private handler that logs the error,
 * shows a toast and sends the user to login when the server answers 401; one shared instance comes
 * from the companion object.
 */
package com.ralvovex.rcomovil.web.controllers

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.activities.LoginActivity
import com.ralvovex.rcomovil.database.entities.BillingProfile
import com.ralvovex.rcomovil.database.repositories.CatalogInvoiceRepository
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.web.beans.BillingProfileBean
import com.ralvovex.rcomovil.web.beans.BillingProfileResponse
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.requests.BillingProfilesRequest
import com.ralvovex.rcomovil.web.requests.DeleteBillingProfilesRequest
import com.ralvovex.rcomovil.web.requests.GetBillingProfilesRequest
import com.ralvovex.rcomovil.web.requests.GetBillingProfilesResponse

import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.LinkedList

class BillingProfilesController private constructor() {
    companion object {
        @Volatile private var controllerInstance: BillingProfilesController? = null
        fun getInstance(): BillingProfilesController {
                // Double-checked locking: the first check skips the lock once the instance exists,
                // and the second check inside the lock stops two threads that both saw null from
                // each building their own.
                return controllerInstance ?: synchronized(this) {
                    controllerInstance ?: BillingProfilesController()
                            .also { controllerInstance = it }
                }
            }
    }

    fun requetSaveNewProfile(newProfile: BillingProfile, context: Context, listener: Response.Listener<BillingProfileResponse>)
    {
        // The entity is wrapped in the request bean and the token is set on that bean, not on the
        // entity, so the token goes along with the POSTed data.
        val billingProfileBean = BillingProfileBean(newProfile)
        billingProfileBean.api_token = PreferenceManager(context).user.api_token
        RequestManager.getInstance(context).addToRequestQueue(
                BillingProfilesRequest(
                        context, PATH_REQUEST.NEW_BILLING_PROFILES, Request.Method.POST,
                        billingProfileBean, listener, object: Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        onErrorListener(context, error)
                    }

                }
                )
        )
    }

    fun getProfiles(context: Context, listener: PropertyChangeListener? = null)
    {
        RequestManager.getInstance(context).addToRequestQueue(
                GetBillingProfilesRequest(context, PreferenceManager(context).user.api_token,
                object : Response.Listener<GetBillingProfilesResponse> {
                    override fun onResponse(response: GetBillingProfilesResponse?) {

                        val auxList = LinkedList<BillingProfile>()

                        // A null response or a null list leaves auxList empty, yet the empty list
                        // is still inserted and the refresh event still fires.
                        response?.perfiles_facturas?.forEach {
                            auxList.add(BillingProfile(it))
                        }

                        // Storage happens before the listener is notified, so a listener that
                        // reads the repository in its callback already sees the new rows.
                        CatalogInvoiceRepository(context).insertAllBillingProfile(auxList)
                        // The event source is the controller, the property name is "refresh", the
                        // old value is null and the new value is the list just stored.
                        listener?.propertyChange(PropertyChangeEvent(this@BillingProfilesController,"refresh",null,auxList))
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        onErrorListener(context, error)
                    }
                }
            )
        )
    }

    fun deleteProfile(context: Context, profile: BillingProfile, listener: Response.Listener<Map<String,Any>>)
    {
        RequestManager.getInstance(context).addToRequestQueue(
                DeleteBillingProfilesRequest(context,PreferenceManager(context).user.api_token,
                        profile.id, listener,
                        object : Response.ErrorListener {
                            override fun onErrorResponse(error: VolleyError) {
                                onErrorListener(context, error)
                            }
                        }
                )
        )
    }

    private fun onErrorListener(context: Context, error: VolleyError)
    {
        Log.e(this::class.java.simpleName, error.message, error)
        // 401 means the session is no longer valid, so send the user back to login
        if (error.networkResponse?.statusCode == 401)
        {
            Toast.makeText(context, R.string.error_message_duplicate_session, Toast.LENGTH_LONG).show()
            context.startActivity(Intent(context, LoginActivity::class.java))
        }
        else
            Toast.makeText(context, R.string.request_error_no_connection, Toast.LENGTH_SHORT).show()

    }


}
