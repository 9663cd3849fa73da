/*
 * Carries a roadside assistance request with a token, coordinates, an assistance type code and
 * optional vehicle details, and nests wrappers for list and single-request replies.
 */
package com.ralvovex.rcomovil.web.beans

import java.util.ArrayList

class RoadAidBean(val api_token: String, val latitud: Double, val longitud: Double, val tipo_asistencia: Int, val marca : String?, val modelo : String?, val placas : String?, val color : String?)  {

    /**
     * The short form fills marca, modelo, placas and color with empty strings, not null.
     */
    constructor(api_token: String, latitud: Double, longitud: Double, tipo_asistencia: Int) : this(api_token, latitud, longitud, tipo_asistencia, "", "", "", "")

    class GetResponse(val solicitudes_auxilio: ArrayList<RoadAidResponse>)

    class PostResponse(val solicitud_auxilio : RoadAidResponse) {
        override fun toString(): String = "PostResponse(solicitud_auxilio: \n$solicitud_auxilio)"
    }
}
