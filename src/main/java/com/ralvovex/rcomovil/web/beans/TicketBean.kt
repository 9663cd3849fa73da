/*
 * Holds a mutable ticket reference with its company link and a float total.
 */
package com.ralvovex.rcomovil.web.beans

class TicketBean(var EmpresaLink: Int, var Referencia: String, var Total: Float)
