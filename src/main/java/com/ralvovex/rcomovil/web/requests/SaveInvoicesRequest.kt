/*
 * Posts a SaveInvoiceBean to the save-invoice endpoint with Volley's POST method. It expects a
 * SaveInvoiceBean.PostResponse, which goes to the listener, while failures go to errorListener.
 */
package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.web.beans.SaveInvoiceBean
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.URL_RCO
import java.lang.reflect.Type

class SaveInvoicesRequest(context: Context, bean: SaveInvoiceBean, listener: Response.Listener<SaveInvoiceBean.PostResponse>, errorListener: Response.ErrorListener)
    : GSONRequest<SaveInvoiceBean.PostResponse>(Request.Method.POST, URL_RCO + PATH_REQUEST.SAVE_INVOICE, bean, listener, errorListener)
{
    /**
     * The anonymous TypeToken subclass keeps the generic response type at runtime, so the base
     * class receives a full Type instead of an erased class.
     */
    override var dataType: Type = object : TypeToken<SaveInvoiceBean.PostResponse>(){}.type
    override var context: Context = context
}
