/*
 * Holds one catalog entry as an ID, CLAVE and NOMBRE triple, which can be built empty or all at
 * once.
 */
package com.ralvovex.rcomovil.web.beans

class InvoiceCatalogBean {

    var ID: Int = 0
    lateinit var CLAVE: String
    lateinit var NOMBRE: String

    /**
     * The empty constructor leaves CLAVE and NOMBRE unset, so reading them or calling toString
     * first throws.
     */
    constructor()

    constructor(id : Int, clave: String, nombre: String) : this() {
        ID = id
        CLAVE = clave
        NOMBRE = nombre
    }

    override fun toString(): String {
        return "InvoiceCatalogBean(ID='$ID', CLAVE='$CLAVE', NOMBRE='$NOMBRE')"
    }
}
