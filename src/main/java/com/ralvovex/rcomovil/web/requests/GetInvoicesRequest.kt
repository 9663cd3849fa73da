/*
 * Asks the RCO service for invoices between two dates with a POST whose body is an empty map. All
 * the query data sits in the URL, and no authorization header is added here.
 */
package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.tools.DateUtils
import com.ralvovex.rcomovil.web.beans.SaveInvoiceBean
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.URL_RCO
import java.lang.reflect.Type
import java.util.Date

class GetInvoicesRequest(override var context: Context, aptToken: String, initDate: Date, endDate: Date, listener: Response.Listener<SaveInvoiceBean.GetResponse>, errorListener: Response.ErrorListener) :
    GSONRequest<SaveInvoiceBean.GetResponse>(Request.Method.POST,//POST
        URL_RCO + String.format(PATH_REQUEST.GET_INVOICE.toString(), aptToken,
            DateUtils.getInstance().formatDate(DateUtils.DATE_PATTERN_JSON, initDate),
            DateUtils.getInstance().formatDate(DateUtils.DATE_PATTERN_JSON, endDate)), mapOf<String, String>(), //no data for send
        listener, errorListener) {

    override var dataType: Type = object : TypeToken<SaveInvoiceBean.GetResponse>() {}.type

}
