/*
 * Defines an invoice search query and the Parcelable result row it returns. SerializedName maps
 * the query's Kotlin names to JSON keys, so the property named status is sent as Rfc. Response
 * writes its eight fields to a Parcel in a fixed order, and its Parcel constructor reads them back
 * in that same order. Both lists must change together, or values land in the wrong fields.
 */
package com.ralvovex.rcomovil.web.beans

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class SearchInvoiceBean(@SerializedName("UsuarioLink") val userId: Int, @SerializedName("FechaIni") val dateIni: String, @SerializedName("FechaFin") val dateEnd: String, @SerializedName("Rfc") val status: String) {

    /**
     * Prints the serialized key names rather than the Kotlin property names.
     */
    override fun toString(): String = "SearchInvoiceBean(UsuarioLink=$userId, FechaIni='$dateIni', FechaFin='$dateEnd', Rfc='$status')"

    class Response (val FACTURALINK: Long, val FECHA: String?, val FOLIO: String?, val SERIE: String?, val RAZONSOCIAL: String?, val RFC: String?, val TOTAL: String?, val EMAIL: String?) : Parcelable {
        /**
         * Reads one long and then seven nullable strings, mirroring writeToParcel.
         */
        constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(FACTURALINK)
            parcel.writeString(FECHA)
            parcel.writeString(FOLIO)
            parcel.writeString(SERIE)
            parcel.writeString(RAZONSOCIAL)
            parcel.writeString(RFC)
            parcel.writeString(TOTAL)
            parcel.writeString(EMAIL)
        }

        /**
         * Returns 0 because no field is a file descriptor.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Naming the companion CREATOR exposes the static field that Android looks up to rebuild
         * Response objects.
         */
        companion object CREATOR : Parcelable.Creator<Response> {
            override fun createFromParcel(parcel: Parcel): Response {
                return Response(parcel)
            }

            /**
             * Returns an array of nulls for the caller to fill.
             */
            override fun newArray(size: Int): Array<Response?> {
                return arrayOfNulls(size)
            }
        }
    }
}
