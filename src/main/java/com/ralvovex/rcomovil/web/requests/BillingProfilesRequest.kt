/*
 * Builds a Volley request for billing profiles on top of GSONRequest. The caller chooses the HTTP
 * method and path, and the BillingProfileBean is sent as the request data. The parsed
 * BillingProfileResponse goes to listener, and failures go to errorListener.
 */
package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.Response
import com.ralvovex.rcomovil.web.beans.BillingProfileBean
import com.ralvovex.rcomovil.web.beans.BillingProfileResponse
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.URL_RCO
import java.lang.reflect.Type

/**
 * The URL is URL_RCO with the string form of path appended. dataType comes from
 * BillingProfilesDataType, which tells the parent what type to parse the reply into.
 */
class BillingProfilesRequest(context: Context,
                             path: PATH_REQUEST,
                             method: Int,
                             dataBean: BillingProfileBean,
                             listener: Response.Listener<BillingProfileResponse>,
                             errorListener: Response.ErrorListener):
        GSONRequest<BillingProfileResponse>(
                method,
                URL_RCO + path,
                data = dataBean,
                listener = listener,
                errorListener = errorListener) {

    /**
     * Agregamos el contexto para lanzar excepciones DEBUG en el método de parseo
     * de las representaciones JSON de datos.
     */
    override var context: Context = context

    /**
     * Objeto de respuesta esperado
     */
    override var dataType: Type = BillingProfilesDataType().type
}
