/*
 * Room entity for a business that keeps a business name beside the base id, rfc and name. It is
 * built from explicit values or from a BusinessBean. getQRType chooses a QR kind from the id
 * alone.
 */
package com.ralvovex.rcomovil.database.entities

import android.annotation.SuppressLint
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import com.google.gson.annotations.SerializedName
import com.ralvovex.rcomovil.web.beans.BusinessBean

@Entity(primaryKeys = ["id"], tableName = "business")
@SuppressLint("ParcelCreator")
class Business : InvoiceCatalog {
    @ColumnInfo(name = "razon_social")
    @SerializedName("razonsocial")
    var businessName: String


    constructor() : this(0, "", "", "")

    /**
     * nombre becomes name and razonsocial becomes businessName.
     */
    @Ignore
    constructor(bean: BusinessBean) : this(bean.id, bean.nombre, bean.razonsocial, bean.rfc)

    /**
     * rfc is the last parameter here but the second argument to super.
     */
    constructor(id: Int, name: String, businessName: String, rfc: String) : super(id, rfc, name) {
        this.businessName = businessName
    }

    enum class QR_TYPE(val value: Int) {
        BUSSINESS(0),
        INDRA(1),
        TOLL(2);

        /**
         * Prints the value and the name, for example QR_TYPE(value=2, name=TOLL).
         */
        override fun toString(): String {
            return "QR_TYPE(value=" + value + ", name=" + name + ")"
        }
    }

    /**
     * For example, id 5 gives TOLL, id 7 gives INDRA, and any other id, such as 1, gives
     * BUSSINESS.
     */
    fun getQRType(): QR_TYPE {
        return when (id) {
            TEPIC_SANBLAS -> QR_TYPE.TOLL
            VIA_CORTA -> QR_TYPE.INDRA
            else -> QR_TYPE.BUSSINESS
        }
    }

    companion object {
        private const val TEPIC_SANBLAS = 5
        private const val VIA_CORTA = 7
    }
}
