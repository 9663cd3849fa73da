/*
 * Runs user-account operations by putting Volley requests on the queue of RequestManager and
 * linking their callbacks into chains. Registration sends a UserRequest first and then an
 * invoice-API request, and it hands the first response to the caller only after the second request
 * succeeds. Login runs in the opposite order. The invoice-API login stores its token and user id
 * in PreferenceManager, and only then does the regular login request go out. Password updates also
 * pass a new password on to the invoice API. The stored token and the stored user are the only
 * state that the methods share.
 */
package com.ralvovex.rcomovil.web.controllers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.google.common.reflect.TypeToken
import com.ralvovex.rcomovil.activities.LoginActivity
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.web.beans.User
import com.ralvovex.rcomovil.web.beans.UserHistory
import com.ralvovex.rcomovil.web.beans.UserHistoryBean
import com.ralvovex.rcomovil.web.beans.UserResponse
import com.ralvovex.rcomovil.web.beans.UserResponseAPI
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.requests.LoginApiInvoiceRequest
import com.ralvovex.rcomovil.web.requests.RecoverPasswordRequest
import com.ralvovex.rcomovil.web.requests.UserHistoryRequest
import com.ralvovex.rcomovil.web.requests.UserManagerApiInvoiceRequest
import com.ralvovex.rcomovil.web.requests.UserRequest


class ManagerUserController private constructor() {
    companion object {

        @Volatile
        private var INSTANCE: ManagerUserController? = null

        fun getInstance() = INSTANCE ?: synchronized(this) {
            INSTANCE ?: ManagerUserController().also { INSTANCE = it }
        }
    }

    /**
     * The caller's listener runs only after both registration steps succeed. A failure in either
     * step reaches the same errorListener. If the second step fails, the first request has already
     * completed.
     */
    fun registerNewUser(context: Context, user: User, listener: Response.Listener<UserResponse>, errorListener: Response.ErrorListener){
        RequestManager.getInstance(context).addToRequestQueue(UserRequest(
                context, PATH_REQUEST.REGISTER, user, { secondStepRegister(context, user, it,listener,errorListener) }, errorListener))
    }

    /**
     * If the user was successful in registering
     * Register the same user in Facturas API
     * */
    private fun secondStepRegister(context: Context, user: User, userResponse: UserResponse, listener: Response.Listener<UserResponse>, errorListener: Response.ErrorListener) {
        // The invoice request goes out without a token. The caller still receives the UserResponse
        // from the first step, not the invoice API's reply, which is only logged.
        RequestManager.getInstance(context).addToRequestQueue(UserManagerApiInvoiceRequest(
                context,
                PATH_REQUEST.REGISTER_API_INVOICE,
                Request.Method.POST,
                mapOf(
                        "Email" to user.email,
                        "Nombre" to user.nombres,
                        "ApellidoPaterno" to user.apellido_paterno,
                        "ApellidoMaterno" to user.apellido_materno,
                        "Telefono" to user.telefono.toString(),
                        "Password" to user.password),
                token = null,
                listener = { Log.i(this::class.java.simpleName, "Registro satisfactorio || $it"); listener.onResponse(userResponse) },
                errorListener = errorListener))
    }

    fun login(context: Context, email: String, password: String, listener: Response.Listener<UserResponse>, errorListener: Response.ErrorListener?){
        // The secondLogin listener is built at this point but queues nothing until firstLogin
        // succeeds. The error listener is wrapped here and wrapped again inside firstLogin, so
        // each failure is logged twice before it reaches the caller.
        firstLogin(context, email, password, secondLogin(context, email, password, listener, errorListener), defaultErrorListener(errorListener))
    }

    private fun firstLogin(context: Context, email: String, password: String, listener: Response.Listener<UserResponseAPI>, errorListener: Response.ErrorListener? = null){
        // The form keys are the login constants with their first letter upper-cased. secondLogin
        // sends the same constants unchanged.
        RequestManager.getInstance(context).addToRequestQueue(LoginApiInvoiceRequest(
                context,
                PATH_REQUEST.LOGIN_API_INVOICE,
                Request.Method.POST,
                mapOf(
                        StringConstants.LOGIN_USER_EMAIL.capitalize() to email,
                        StringConstants.LOGIN_PASS_WORD.capitalize() to password),
                token = null,
                onLoginSuccess(context, listener),
                defaultErrorListener(errorListener)))
    }

    /**
     * The token and user id are saved before the next listener runs, so any request queued by that
     * listener can read them from preferences.
     */
    private fun onLoginSuccess(context: Context, listener: Response.Listener<UserResponseAPI>?) = Response.Listener<UserResponseAPI> {
        Log.i("onSuccessLogin", "Token Facturacion recibido")
        PreferenceManager(context).tokenAPIInvoices = it.token
        PreferenceManager(context).userIdAPIInvoices = it.user.id
        listener?.onResponse(it)
    }

    /**
     * The invoice-login payload is ignored. The payload also carries the stored password_reset
     * flag, which is read when this listener fires rather than when login was called.
     */
    private fun secondLogin(context: Context, email: String, password: String, listener: Response.Listener<UserResponse>, errorListener: Response.ErrorListener?) = Response.Listener<UserResponseAPI>{
        RequestManager.getInstance(context).addToRequestQueue( UserRequest(
                context, PATH_REQUEST.LOGIN, mapOf(
                StringConstants.LOGIN_USER_EMAIL to email,
                StringConstants.LOGIN_PASS_WORD to password,
                "password_reset" to PreferenceManager(context).resetPassword
        ), listener, defaultErrorListener(errorListener)) )
    }

    /**
     * Only the stored password is blanked, and the rest of the saved user stays. The cast requires
     * an Activity context. Any other Context throws ClassCastException after LoginActivity has
     * already been started.
     */
    fun logout(context: Context){
        var user = PreferenceManager(context).user
        user.password = ""
        PreferenceManager(context).user = user
        context.startActivity(Intent(context, LoginActivity::class.java))
        (context as Activity).finish()
    }

    /**
     * networkResponse is null when no response arrived, so the status code logs as null. The
     * caller's listener is optional and is still called after logging.
     */
    private fun defaultErrorListener(errorListener: Response.ErrorListener? = null) = Response.ErrorListener  {
        Log.e(this::class.java.simpleName, "ErrorListener || ErrorCode: ${it.networkResponse?.statusCode} || ErrorCode: ${GSONRequest.networkResponseToString(it.networkResponse)}",it )
        errorListener?.onErrorResponse(it)
    }

    fun updatePassword(context: Context, email: String, password: String?, phone: String?, successListener: Response.Listener<UserResponse>, errorListener: Response.ErrorListener? = null) {
        // Null entries are dropped, so the request sends only the fields that were supplied. For
        // example, if password is null and phone is "555", only telefono and api_token are sent.
        val baseParams = mapOf(
                "password" to password,
                "confirm" to password,
                "telefono" to phone,
                "api_token" to PreferenceManager(context).user.api_token)

        val finalParams = baseParams.filter { it.value != null }

        // If password, phone and the stored api_token are all null, nothing is queued and neither
        // listener is called.
        if(finalParams.isNotEmpty()) {
            RequestManager.getInstance(context).addToRequestQueue(
                UserRequest(context, PATH_REQUEST.UPDATE_USER, finalParams,
                    Response.Listener { userResponse ->
                        // A new password is also sent to the invoices API
                        if (password != null) {
                            // This second step runs only when a password was given. With the
                            // phone-only example above, success is reported right after the first
                            // response.
                            val invoiceParams = mapOf(
                                "Email" to email,
                                "Password" to password
                            )
                            // The PUT uses the stored invoice token. If the reply contains an
                            // API_TOKEN entry, that value replaces the stored token before success
                            // is reported. The reported value is still the first step's
                            // UserResponse.
                            RequestManager.getInstance(context).addToRequestQueue(
                                UserManagerApiInvoiceRequest(
                                    context, PATH_REQUEST.UPDATE_USER_INVOICE, Request.Method.PUT, invoiceParams,
                                    PreferenceManager(context).tokenAPIInvoices,
                                    listener = {
                                        val res = it[StringConstants.API_TOKEN]
                                        if (res != null)
                                            PreferenceManager(context).tokenAPIInvoices = res.toString()

                                        successListener.onResponse(userResponse)
                                    },
                                    errorListener = defaultErrorListener(errorListener)))
                        } else successListener.onResponse(userResponse)
                    },
                    defaultErrorListener(errorListener)))
        }
    }

    fun resetPassword(context: Context?, email: String, successListener: Response.Listener<Map<String,String>>, errorListener: Response.ErrorListener){
        // With a null context nothing is sent and neither listener is called. The same applies to
        // both user-history methods below.
        if(context != null) {
            RequestManager.getInstance(context).addToRequestQueue(RecoverPasswordRequest(
                context,
                mapOf("email" to email),
                token = PreferenceManager(context).tokenAPIInvoices,
                listener = successListener,
                errorListener = errorListener))
        }
    }

    fun saveUserHistory(context: Context?, userHistory: UserHistory,
                        successListener: Response.Listener<UserHistoryBean.PostResponse>,
                        errorListener: Response.ErrorListener) {
        if(context != null){
            // The anonymous TypeToken subclass keeps the generic response type at runtime, so
            // UserHistoryRequest can parse the body into PostResponse.
            val type = object: TypeToken<UserHistoryBean.PostResponse>() {}.type
            RequestManager.getInstance(context).addToRequestQueue(
                UserHistoryRequest(context,
                "${PATH_REQUEST.SAVE_USER_HISTORY}",
                Request.Method.POST, userHistory, type, successListener, errorListener))
        }
    }

    fun getUserHistory(context: Context?, userHistory: UserHistory,
                      successListener: Response.Listener<UserHistoryBean.GetResponse>,
                        errorListener: Response.ErrorListener) {
        if(context != null){
            val type = object: TypeToken<UserHistoryBean.GetResponse>() {}.type
            RequestManager.getInstance(context).addToRequestQueue(
                UserHistoryRequest(context,
                    String.format("${PATH_REQUEST.GET_USER_HISTORY}", userHistory.api_token),
                    Request.Method.GET, userHistory, type, successListener, errorListener))
        }
    }
}
