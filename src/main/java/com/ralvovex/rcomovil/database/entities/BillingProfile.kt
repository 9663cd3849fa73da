/*
 * Room entity that Gson can also map. It adds email, payment method key and CFDI key to the shared
 * InvoiceCatalog id, rfc and name. Every constructor ends in the full one, which splits its values
 * between the base class and this one.
 */
package com.ralvovex.rcomovil.database.entities

import android.annotation.SuppressLint
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import com.google.gson.annotations.SerializedName
import com.ralvovex.rcomovil.web.beans.BillingProfileBean

@Entity(primaryKeys = ["id"], tableName = "billingprofile")
@SuppressLint("ParcelCreator")
class BillingProfile : InvoiceCatalog {

    @ColumnInfo(name = "email")
    @SerializedName("email")
    var email: String

    @ColumnInfo(name = "payment_method_key")
    @SerializedName("metodo_de_pago")
    var paymentMethodKey: String

    @ColumnInfo(name = "cfdi_key")
    @SerializedName("cfdi")
    var cfdiKey: String

    /**
     * Gives id 0 and empty strings for every text field.
     */
    constructor() : this(0, "", "", "", "", "")

    @Ignore
    constructor(bean: BillingProfileBean) : this(bean.id, bean.rfc, bean.razon_social, bean.email, bean.metodo_de_pago, bean.cfdi)

    /**
     * rfc and name go to the base class. Only the last three are stored here.
     */
    constructor(id: Int, rfc: String, name: String, email: String, paymentMethodKey: String, cfdiKey: String) : super(id, rfc, name) {
        this.email = email
        this.paymentMethodKey = paymentMethodKey
        this.cfdiKey = cfdiKey
    }

}
