/*
 * Billing profile shaped after the API's JSON field names. The second constructor copies a stored
 * BillingProfile and leaves api_token empty for the caller to set.
 */
package com.ralvovex.rcomovil.web.beans

import com.ralvovex.rcomovil.database.entities.BillingProfile

class BillingProfileBean(
    val id: Int,
    val rfc: String,
    val razon_social: String,
    val email: String,
    val metodo_de_pago: String,
    val cfdi: String
) {
    var api_token: String = ""

    constructor(profile: BillingProfile) :
            this(profile.id, profile.key, profile.name, profile.email, profile.paymentMethodKey, profile.cfdiKey)
}
