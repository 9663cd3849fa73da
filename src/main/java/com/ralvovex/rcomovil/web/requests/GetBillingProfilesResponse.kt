/*
 * Holds the billing-profile reply as a collection of BillingProfileBean under perfiles_facturas.
 */
package com.ralvovex.rcomovil.web.requests

import com.ralvovex.rcomovil.web.beans.BillingProfileBean

internal class GetBillingProfilesResponse {

    lateinit var perfiles_facturas: Collection<BillingProfileBean>

}
