/*
 * Holds a user's account data as a mutable Serializable bean. It can be built empty with the
 * no-arg constructor, or filled through the secondary constructor, which also copies the password
 * into confirm. getFullName joins the name fields into one upper-case string.
 */
package com.ralvovex.rcomovil.web.beans

import java.io.Serializable
import java.math.BigInteger
import java.util.Locale

class User() : Serializable {
    var id: BigInteger? = null
    var nombres: String? = ""
    var apellido_paterno: String? = ""
    var apellido_materno: String? = null
        get() = if (field.isNullOrEmpty()) null else field
    var email: String? = ""
    var telefono: Long? = 0
    var password: String? = ""
    var confirm: String? = ""
    var api_token: String = ""


    constructor(nombres: String?, lastName: String?, motherLastName: String?, email: String?, phone: Long, password: String?) : this() {
        this.nombres = nombres
        this.apellido_paterno = lastName
        this.apellido_materno = motherLastName
        this.email = email
        this.telefono = phone
        this.password = password
        // The confirmation is always set equal to the password given.
        this.confirm = password
    }

    override fun toString(): String {
        // telefono, confirm and api_token are not included here.
        return "User(id=$id, nombres=$nombres, apellido_paterno=$apellido_paterno, apellido_materno=$apellido_materno, email=$email, password=$password)"
    }

    fun getFullName(): String {
        // For nombres "ana", paterno "lopez" and materno "", the result is "ana lopez " trimmed,
        // which gives "ANA LOPEZ".
        return "$nombres $apellido_paterno ${apellido_materno ?: ""}".trim().toUpperCase(Locale.getDefault())
    }
}
