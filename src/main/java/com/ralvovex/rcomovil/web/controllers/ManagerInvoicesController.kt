/*
 * Sends requests to an invoicing API through the shared RequestManager queue, and stores the
 * downloaded catalogs in local tables through CatalogInvoiceRepository. Most calls attach the
 * invoice API token read from PreferenceManager. Most requests also wrap the caller's error
 * listener in defaultErrorListener, which turns an HTTP 401 into a dialog offering to log in
 * again. The single instance comes from getInstance, since the constructor is private.
 */
package com.ralvovex.rcomovil.web.controllers

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.database.entities.Business
import com.ralvovex.rcomovil.database.entities.Cfdi
import com.ralvovex.rcomovil.database.entities.PaymentMethod
import com.ralvovex.rcomovil.database.entities.WayToPay
import com.ralvovex.rcomovil.database.repositories.CatalogInvoiceRepository
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.tools.DateUtils
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.web.beans.InvoiceBean
import com.ralvovex.rcomovil.web.beans.InvoiceCatalogBean
import com.ralvovex.rcomovil.web.beans.SaveInvoiceBean
import com.ralvovex.rcomovil.web.beans.SearchInvoiceBean
import com.ralvovex.rcomovil.web.beans.TicketBean
import com.ralvovex.rcomovil.web.beans.UserResponse
import com.ralvovex.rcomovil.web.beans.ValidationResponse
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.requests.BusinnesRequest
import com.ralvovex.rcomovil.web.requests.CatalogsInvoiceRequest
import com.ralvovex.rcomovil.web.requests.DownloadFileRequest
import com.ralvovex.rcomovil.web.requests.GetInvoicesRequest
import com.ralvovex.rcomovil.web.requests.InvoicesRequest
import com.ralvovex.rcomovil.web.requests.SaveInvoicesRequest
import com.ralvovex.rcomovil.web.requests.SearchInvoiceRequest

import java.util.Date

import org.jetbrains.anko.doAsync

class ManagerInvoicesController private constructor() {

    /**
     * A null context queues nothing. Otherwise four independent requests are queued: three
     * catalogs share requestInvoiceCatalog and the business list uses downloadBusiness. Each
     * request saves only its own table, so a failure in one leaves the others untouched.
     */
    fun downloadCatalogs(context: Context?) {

        context?.let {
            RequestManager.getInstance(context).apply {
                addToRequestQueue(requestInvoiceCatalog(PATH_REQUEST.WAY_TO_PAY, context))
                addToRequestQueue(requestInvoiceCatalog(PATH_REQUEST.PAYMENT_METHOD, context))
                addToRequestQueue(requestInvoiceCatalog(PATH_REQUEST.CFDI, context))
                addToRequestQueue(downloadBusiness(context))
            }
        }
    }

    /**
     * The path value both selects the endpoint and, in the listener, picks the table. Inserts run
     * inside doAsync, off the calling thread. No caller listener is passed to
     * defaultErrorListener, so a failure only logs or shows the 401 dialog.
     */
    private fun requestInvoiceCatalog(pathRequest: PATH_REQUEST, context: Context): CatalogsInvoiceRequest = CatalogsInvoiceRequest(context, pathRequest,
            PreferenceManager(context).tokenAPIInvoices.toString(),
            Response.Listener<Collection<InvoiceCatalogBean>> { invoiceCatalog ->

                doAsync {

                    // Only WAY_TO_PAY, PAYMENT_METHOD and CFDI map to tables; any other path just
                    // logs a warning and discards the received catalog.
                    when (pathRequest) {
                        PATH_REQUEST.WAY_TO_PAY -> {
                            CatalogInvoiceRepository(context).insertAllWayToPay(invoiceCatalog.map { WayToPay(it) })
                        }
                        PATH_REQUEST.PAYMENT_METHOD -> {
                            CatalogInvoiceRepository(context).insertAllPaymentMethod(invoiceCatalog.map { PaymentMethod(it) })
                        }
                        PATH_REQUEST.CFDI -> {
                            CatalogInvoiceRepository(context).insertAllCFDI(invoiceCatalog.map { Cfdi(it) })
                        }
                        else -> Log.w(javaClass.simpleName, "requestInvoiceCatalog path: $pathRequest")
                    }
                }
            },
            defaultErrorListener(context, null))

    /**
     * The link id is sent under the StringConstants.FACTURA_LINK key, and pathRequest's string
     * form is the endpoint. The raw NetworkResponse goes to successListener, so decoding the file
     * body is left to the caller.
     */
    fun downloadInvoice(context: Context?, facturaLink : Long, pathRequest: PATH_REQUEST, successListener: Response.Listener<NetworkResponse>, errorListener: Response.ErrorListener? = null) {
        context?.let {
            RequestManager.getInstance(context).addToRequestQueue(
                    DownloadFileRequest(
                            context,
                            PreferenceManager(context).tokenAPIInvoices.toString(),
                            pathRequest.toString(),
                            mapOf( StringConstants.FACTURA_LINK to facturaLink ),
                            successListener,
                            defaultErrorListener(context, errorListener)
                    )
            )
        }
    }

    /**
     * Shares InvoicesRequest with requestInvoice; the two differ only in the body bean and the
     * VALIDATE_TICKET path.
     */
    fun validateTicket(context: Context, ticketBean : TicketBean, responseListener: Response.Listener<ValidationResponse>, errorListener: Response.ErrorListener) {
        RequestManager.getInstance(context).addToRequestQueue(
                InvoicesRequest(
                        context,
                        PreferenceManager(context).tokenAPIInvoices.toString(),
                        ticketBean,
                        PATH_REQUEST.VALIDATE_TICKET.toString(),
                        responseListener,
                        defaultErrorListener(context, errorListener)
                )
        )
    }

    /**
     * Same request shape as validateTicket, posting the InvoiceBean to the GENERATE_INVOICE path.
     */
    fun requestInvoice(context: Context, invoiceBean : InvoiceBean, responseListener: Response.Listener<ValidationResponse>, errorListener: Response.ErrorListener) {
        RequestManager.getInstance(context).addToRequestQueue(
                InvoicesRequest(
                        context,
                    PreferenceManager(context).tokenAPIInvoices.toString(),
                        invoiceBean,
                        PATH_REQUEST.GENERATE_INVOICE.toString(),
                        responseListener,
                        defaultErrorListener(context, errorListener)
                )
        )
    }

    /**
     * The caller's listener, when given, is called exactly once on every path: after the dialog is
     * shown, or after the logging below.
     */
    private fun defaultErrorListener(context : Context, errorListener: Response.ErrorListener?) = Response.ErrorListener { error ->
        // Expired session: offer to log in again
        if (error.networkResponse?.statusCode == 401) {
            // If the dialog cannot attach to a window, show throws BadTokenException. Control then
            // falls through to the generic logging and the caller's listener.
            try {
                AlertDialog.Builder(context)
                        .setMessage(R.string.error_expired_session)
                        .setPositiveButton(R.string.YES, onLoginSucess(context))
                        .setNegativeButton(R.string.NO) { _, _ ->
                            ManagerUserController.getInstance().logout(context)
                        }
                        .show()
                // The caller is notified right away, without waiting for the user's answer, and
                // the early return skips the generic logging.
                errorListener?.onErrorResponse(error)
                return@ErrorListener
            } catch(e: WindowManager.BadTokenException ) {
                Log.e(javaClass.simpleName, "Error: ${error.networkResponse?.statusCode}, showing alert", e)
            }
        }
        Log.e(javaClass.simpleName, "ErrorListener || ErrorCode: ${error?.networkResponse?.statusCode}", error)
        // Volley leaves networkResponse null when no HTTP reply arrived, for example on a failed
        // connection or a timeout, so this separates unreachable-API cases from server errors.
        if(error.networkResponse == null) {
            Log.e(javaClass.simpleName, "No su pudo establer conexxion con al API de Facturacion", error)
        }
        errorListener?.onErrorResponse(error)
    }

    /**
     * Re-logs in with the email and password stored in preferences. A success shows a toast; a
     * null error listener means a failed re-login gives the user no message here.
     */
    internal fun onLoginSucess(context: Context) = DialogInterface.OnClickListener { _, _ ->
        val user = PreferenceManager(context).user
        ManagerUserController.getInstance().login(context, user.email.toString(), user.password.toString(),
                Response.Listener<UserResponse> {
                    (Toast.makeText(context, "Sesion restablecida", Toast.LENGTH_SHORT)).show()
                },
                null )
    }

    /**
     * Unlike the other catalogs, the business insert runs directly in the response listener, not
     * inside doAsync.
     */
    private fun downloadBusiness(context: Context) = BusinnesRequest(context,
            PreferenceManager(context).tokenAPIInvoices.toString(),
            Response.Listener { businessCatalog ->
                CatalogInvoiceRepository(context).insertAllBusiness(businessCatalog.map { Business(it) })
            },
            defaultErrorListener(context, null) )

    /**
     * The error listener is passed unwrapped and no invoice token is read here, so a 401 on this
     * call shows no re-login dialog.
     */
    fun saveInvoice(context: Context, saveInvoiceBean: SaveInvoiceBean, listener: Response.Listener<SaveInvoiceBean.PostResponse>, errorListener: Response.ErrorListener) {
        RequestManager.getInstance(context).addToRequestQueue(
                SaveInvoicesRequest(context, saveInvoiceBean, listener, errorListener)
        )
    }

    /**
     * Takes the token from the caller instead of preferences and, like saveInvoice, does not wrap
     * the error listener.
     */
    fun getInvoicesByDate(context: Context, apiToken: String, initDate: Date, endDate: Date, listener: Response.Listener<SaveInvoiceBean.GetResponse>, errorListener: Response.ErrorListener) {
        RequestManager.getInstance(context).addToRequestQueue(
                GetInvoicesRequest(context, apiToken, initDate, endDate, listener, errorListener)
        )
    }

    /**
     * This overload posts a SearchInvoiceBean and gets the default 401 handling. The debug log
     * prints the whole bean as JSON.
     */
    fun getInvoicesByDate(context: Context, dataBean: SearchInvoiceBean, listener: Response.Listener<Collection<SearchInvoiceBean.Response>>, errorListener: Response.ErrorListener) {
        Log.d("getInvoicesByDate", "json: $dataBean")
        RequestManager.getInstance(context).addToRequestQueue(
                SearchInvoiceRequest(
                        context,
                    PreferenceManager(context).tokenAPIInvoices.toString(),
                        dataBean,
                        listener,
                        defaultErrorListener(context, errorListener)
                )
        )
    }

    /**
     * Repeats a history search on the date-based endpoint. It parses dateIni and dateEnd back into
     * Dates and uses the user's api_token.
     */
    private fun retryGetHistoryOnError(error: VolleyError, context: Context, dataBean: SearchInvoiceBean, listener: Response.Listener<Collection<SearchInvoiceBean.Response>>, errorListener: Response.ErrorListener) {
        Log.e(javaClass.simpleName, "getInvoicesByDate retry request", error)
        getInvoicesByDate(context, PreferenceManager(context).user.api_token,
                DateUtils.getInstance().stringToDate(dataBean.dateIni),
                DateUtils.getInstance().stringToDate(dataBean.dateEnd),
                Response.Listener {
                    // Each GetResponse entry is reshaped into a SearchInvoiceBean.Response. If
                    // URLPDF does not parse as a Long, the id becomes 0, and created_at keeps only
                    // the text before its first space. The profile name comes from the local
                    // billing-profile table and is null when the id is unknown. Fields this
                    // endpoint lacks are filled with empty strings.
                    listener.onResponse( it.facturas.map { response ->
                        SearchInvoiceBean.Response( try { response.URLPDF.toLong() } catch (e: Exception) { 0L }, response.created_at.split(" ")[0],
                                "", "", CatalogInvoiceRepository(context).getBillingProfileId(response.id_perfil)?.name, "", response.valor.toString(), "") }
                    )
                },
                errorListener
        )

    }


    companion object {
        @Volatile private var INSTANCE: ManagerInvoicesController? = null

        fun getInstance() =
                INSTANCE ?: synchronized(this) {
                    // The second null check inside synchronized stops two threads that both passed
                    // the first check from each building an instance.
                    INSTANCE ?: ManagerInvoicesController().also { INSTANCE = it }
                }
    }
}
