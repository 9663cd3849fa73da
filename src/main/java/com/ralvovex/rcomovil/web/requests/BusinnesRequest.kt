/*
 * Builds an authenticated GET request to URL_FACTURACION plus PATH_REQUEST.BUSINESS, with an empty
 * parameter map, expecting a collection of BusinessBean described by BusinnesDataType. The
 * constructor's token is used only in getHeaders, where it becomes the authorization header.
 */
package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.VolleyError
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.web.beans.BusinessBean
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.URL_FACTURACION
import java.lang.reflect.Type
import java.util.HashMap

class BusinnesRequest(context: Context,
                      private val token: String,
                      listener: Response.Listener<Collection<BusinessBean>>,
                      errorListener: Response.ErrorListener):
        GSONRequest<Collection<BusinessBean>>(
                Method.GET,
                URL_FACTURACION + PATH_REQUEST.BUSINESS,
                emptyMap<String, List<Collection<BusinessBean>>>(),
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
    override var dataType: Type = BusinnesDataType().type

    /**
     * Copies the parent's headers into a new HashMap before adding the token, so the map from
     * super, which may not be mutable, is never written to; any authorization entry already there
     * is overwritten.
     */
    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        val params = HashMap<String, String>(super.getHeaders())

        //agregar token
        params[StringConstants.AUTHORIZATION_HEADER] = String.format(StringConstants.AUTHORIZATION_VALUE, token)
        return params
    }

    /**
     * Returns the VolleyError unchanged, so the error listener receives it as raised.
     */
    override fun parseNetworkError(volleyError: VolleyError?): VolleyError? {
        return volleyError
    }
}
