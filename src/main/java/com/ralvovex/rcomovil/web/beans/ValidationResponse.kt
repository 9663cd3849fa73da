/*
 * Wraps a service reply as a numeric code, a message and a loosely typed result, which Gson maps
 * from the capitalized JSON keys.
 */
package com.ralvovex.rcomovil.web.beans

import com.google.gson.annotations.SerializedName

/**
 * Implementación de la entidad 'ValidationResponse'
 *
 */
class ValidationResponse(
        @SerializedName("Codigo") var codigo: Int, // 0 = ok, 1 = usuario duplicado, 2 = cuenta no existe
        @SerializedName("Mensaje") var mensaje: String,
        @SerializedName("Resultado") var resultado: Any
) {
    /**
     * Named values for codigo; INVALID_STORE adds a fourth code, 3, beyond those listed beside the
     * field.
     */
    companion object {
        const val OK = 0
        const val DUPLICATE = 1
        const val NOT_FOUND = 2
        const val INVALID_STORE = 3
    }

    override fun toString(): String {
        return "ValidationResponse(codigo=$codigo, mensaje='$mensaje', resultado=$resultado)"
    }
}
