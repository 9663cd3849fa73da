/*
 * Reply whose single field perfil_factura holds one billing profile.
 */
package com.ralvovex.rcomovil.web.beans

class BillingProfileResponse(val perfil_factura: BillingProfileBean)
