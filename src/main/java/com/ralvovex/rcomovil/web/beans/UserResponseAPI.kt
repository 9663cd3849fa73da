package com.ralvovex.rcomovil.web.beans

/**
 * Respuesta del inicio de sesion en la API de facturacion.
 */
class UserResponseAPI(val token: String, val user: UserAPI) {
    class UserAPI(val id: Int)
}
