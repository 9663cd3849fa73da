/*
 * Builds a Volley DELETE request that removes one billing profile, identified by id. The parsed
 * Map<String, Any> reply is handed to listener.
 */
package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.Response
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.URL_RCO
import java.lang.reflect.Type

/**
 * The joined URL_RCO and DELETE_BILLING_PROFILES string is used as a format template and filled
 * with apiToken, then id, so its specifiers must match that order. The body is an empty map rather
 * than a bean.
 */
class DeleteBillingProfilesRequest(context: Context,
                                   apiToken: String,
                                   id: Int,
                                   listener: Response.Listener<Map<String, Any>>,
                                   errorListener: Response.ErrorListener):
        GSONRequest<Map<String, Any>>(
                Method.DELETE,
                String.format("$URL_RCO${PATH_REQUEST.DELETE_BILLING_PROFILES}",
                        apiToken, id),
                emptyMap<String, List<Map<String, Any>>>(),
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
    override var dataType: Type = DeleteBillingProfilesDataType().type
}
