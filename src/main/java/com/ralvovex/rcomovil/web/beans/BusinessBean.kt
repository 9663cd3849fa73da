/*
 * Plain holder of a business's id, nombre, razonsocial and rfc.
 */
package com.ralvovex.rcomovil.web.beans

class BusinessBean(val id: Int, val nombre: String, val razonsocial: String, val rfc: String)
