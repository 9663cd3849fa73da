/*
 * Describes an invoice to save, with its token, profile, optional vehicle, PDF and XML URLs,
 * ticket and amount, and is reused inside both reply wrappers.
 */
package com.ralvovex.rcomovil.web.beans

class SaveInvoiceBean (val api_token : String,
                       val id_perfil : Int,
                       val id_vehiculo : Int?,
                       val URLPDF : String,
                       val URLXML : String,
                       val ticket : String,
                       val valor : Double) {

    /**
     * created_at is not a constructor parameter, so it starts empty and is only set by later
     * assignment.
     */
    var created_at: String = ""

    /**
     * Omits the vehicle by passing null for id_vehiculo.
     */
    constructor(api_token: String, id_perfil: Int, URLPDF: String, URLXML: String, ticket: String, valor: Double) : this(api_token, id_perfil, null, URLPDF, URLXML, ticket, valor)

    class PostResponse(val message : String, val factura: SaveInvoiceBean?)
    class GetResponse(val facturas: Collection<SaveInvoiceBean>)
}
