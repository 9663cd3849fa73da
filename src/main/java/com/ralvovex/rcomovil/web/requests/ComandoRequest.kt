package com.ralvovex.rcomovil.web.requests

import android.content.Context
import com.android.volley.Request
import com.android.volley.Response
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.URL_RCO
import java.lang.reflect.Type

/**
 * Request GET genérico que regresa el tipo indicado
 * @see Response.Listener
 */
class ComandoRequest<T>(context: Context,
                        path: String,
                        type: Type,
                        listener: Response.Listener<T>,
                        errorListener: Response.ErrorListener):
        GSONRequest<T>(Request.Method.GET,
                URL_RCO + path,
                emptyMap<String, List<T>>(),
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
    override var dataType: Type = type
}
