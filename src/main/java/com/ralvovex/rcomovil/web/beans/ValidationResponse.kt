package com.ralvovex.rcomovil.web.beans

/**
 * Implementación de la entidad 'ValidationResponse'
 *
 */
class ValidationResponse(
        var Codigo: Int, // 0 = ok, 1 = usuario duplicado, 2 = cuenta no existe
        var Mensaje: String,
        var Resultado: Any
) {
    companion object {
        const val OK = 0
        const val DUPLICATE = 1
        const val NOT_FOUND = 2
        const val INVALID_STORE = 3
    }

    override fun toString(): String {
        return "ValidationResponse(codigo=$Codigo, mensaje='$Mensaje', resultado=$Resultado)"
    }
}
