package com.ralvovex.rcomovil.web.controllers

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.tools.DateUtils
import com.ralvovex.rcomovil.tools.IncidentStatus
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.web.beans.RoadAidBean
import com.ralvovex.rcomovil.web.beans.RoadAidTypes
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.requests.RoadAidRequest
import java.lang.reflect.Type
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Clase para representar los servicios del servidor: dar de alta, consultar y borrar
 */
class RoadAidController private constructor() {
    /**
     * Tipo de la respuesta de consulta
     */
    private val getTypeToken: Type = RoadAidGetTypeToken().type
    /**
     * Tipo de la respuesta de alta
     */
    private val postTypeToken: Type = RoadAidPostTypeToken().type
    /**
     * Tipo de la respuesta de borrado
     */
    private val deleteTypeToken: Type = RoadAidDeleteTypeToken().type

    /**
     * Método para dar de alta un nuevo Road Aid en el servidor
     * @param dataBean los datos para la creación del registro
     * @param responseListener el Listener para cambios exitosos del servidor
     * @param errorListener el Listener para los errores del servidor
     */
    fun newAidRequest(context: Context, dataBean: RoadAidBean, responseListener: Response.Listener<RoadAidBean.PostResponse>,
                      errorListener: Response.ErrorListener = Response.ErrorListener { error -> Log.e(this.javaClass.simpleName, "newAidRequest()", error) }) {

        // Uses the same endpoint and response type as sendRoadAidInfo, but here the caller builds
        // the whole bean, including its token.
        val request = RoadAidRequest(context, Request.Method.POST,
                PATH_REQUEST.COMANDO_NEW_ROAD_AID.toString(),
                dataBean,
                postTypeToken, responseListener,
                errorListener)

        RequestManager.getInstance(context).addToRequestQueue(request)
    }

    /**
     * Método para enviar una solicitud de Road Aid con la ubicación y el vehículo del usuario
     * @param type tipo de asistencia solicitada
     * @param vehicleInfo datos del vehículo con las llaves StringConstants.VEHICLE_*
     */
    fun sendRoadAidInfo(context: Context, type: RoadAidTypes, latitude: Double, longitude: Double, vehicleInfo: Map<String, String>,
                        responseListener: Response.Listener<RoadAidBean.PostResponse>, errorListener: Response.ErrorListener) {
        // The token is read from the saved user on every call. A key missing from vehicleInfo
        // gives null for that vehicle field, which is passed on unchanged.
        val dataBean = RoadAidBean(PreferenceManager(context).user.api_token, latitude, longitude, type.value,
                vehicleInfo[StringConstants.VEHICLE_BRAND], vehicleInfo[StringConstants.VEHICLE_MODEL],
                vehicleInfo[StringConstants.VEHICLE_PLATES], vehicleInfo[StringConstants.VEHICLE_COLOR])
        RequestManager.getInstance(context).addToRequestQueue(RoadAidRequest(context, Request.Method.POST,
                PATH_REQUEST.COMANDO_NEW_ROAD_AID.toString(), dataBean, postTypeToken, responseListener, errorListener))
    }

    /**
     * Método para obtener los Road Aid abiertos desde la API del servidor
     * @param responseListener el Listener para cambios exitosos del servidor
     */
    fun getRoadAidRequest(context: Context?, responseListener: Response.Listener<RoadAidBean.GetResponse>) {
        // With a null context nothing is queued and responseListener is never called.
        if (context != null) {
            val dateUtil = DateUtils.getInstance()

            // Failures are only logged, so the caller is never told about them. The bean is a
            // placeholder, because the token goes in the path.
            val request = RoadAidRequest(context, Request.Method.GET,
                    formatRequest(dateUtil, context),
                    RoadAidBean("", 0.0, 0.0, 0), getTypeToken,
                    responseListener,
                    Response.ErrorListener { error ->
                        Log.e(this.javaClass.simpleName,
                                "getRoadAidRequest()", error)
                    }
            )
            RequestManager.getInstance(context).addToRequestQueue(request)
        }
    }

    /**
     * Formatea un HTTP GET request para consultar los accidentes
     * @param dateUtils utilería de fechas
     * @return el request con fechas definidas.
     */
    internal fun formatRequest(dateUtils: DateUtils, context: Context): String {
        // The arguments must follow the template's placeholder order: token, window start, window
        // end, status. The window ends now and starts roadAidInterval earlier, which is
        // 1,296,000,000 ms before the current time.
        return String.format(PATH_REQUEST.COMANDO_GET_ROAD_AIDS.toString(),
                PreferenceManager(context).user.api_token,
                dateUtils.formatDate(DateUtils.DATE_PATTERN_JSON, Date(dateUtils.currentDate.time - roadAidInterval)),
                dateUtils.currentDate(DateUtils.DATE_PATTERN_JSON),
                IncidentStatus.OPEN.toString())
    }

    /**
     * Método para eliminar un Road Aid
     * @param context Contexto de la aplicación
     * @param roadAidId ID del roadAid a eliminar
     * @param responseListener Respuesta exitosa.
     * @param errorListener Listener de errores.
     */
    fun deleteRoadAidRequest(context: Context?, roadAidId: Int,
                             responseListener: Response.Listener<Map<String, Map<String, Array<String>>>>,
                             errorListener: Response.ErrorListener) {
        // With a null context nothing is sent and neither listener is called.
        if (context != null) {
            // The token and then roadAidId fill the delete template, in that order.
            val request = RoadAidRequest(context, Request.Method.DELETE,
                    String.format(PATH_REQUEST.COMANDO_DELETE_ROAD_AIDS.toString(),
                            PreferenceManager(context).user.api_token, roadAidId),
                    RoadAidBean("", 0.0, 0.0, 0),
                    deleteTypeToken,
                    responseListener,
                    errorListener)

            RequestManager.getInstance(context).addToRequestQueue(request)
        }
    }

    /**
     * roadAidInterval is 15 × 86,400,000 = 1,296,000,000 ms.
     */
    companion object {
        /**
         * Intervalo de consulta de road aids: 15 días
         */
        val roadAidInterval = TimeUnit.DAYS.toMillis(15)

        /**
         * Volatile, together with the second null check inside the lock, gives a single instance
         * that every thread sees fully built.
         */
        @Volatile
        private var instance: RoadAidController? = null

        fun getInstance(): RoadAidController =
                instance ?: synchronized(this) {
                    instance ?: RoadAidController().also { instance = it }
                }
    }
}
