/*
 * Room entity for a CFDI catalog entry in table cfdi. It adds no fields and only maps a catalog
 * bean's ID, CLAVE and NOMBRE into the base id, key and name.
 */
package com.ralvovex.rcomovil.database.entities

import android.annotation.SuppressLint
import androidx.room.Entity
import androidx.room.Ignore
import com.ralvovex.rcomovil.web.beans.InvoiceCatalogBean

@Entity(primaryKeys = ["id"], tableName = "cfdi")
@SuppressLint("ParcelCreator")
class Cfdi : InvoiceCatalog {
    @Ignore
    constructor(bean: InvoiceCatalogBean) : this(bean.ID, bean.CLAVE, bean.NOMBRE)

    constructor(id: Int, key: String, name: String) : super(id, key, name)
}
