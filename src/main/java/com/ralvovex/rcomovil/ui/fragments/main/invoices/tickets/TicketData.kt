/*
 * Serializable id and amount pair with value equality; the no-argument constructor gives an empty
 * id and a zero amount.
 */
package com.ralvovex.rcomovil.ui.fragments.main.invoices.tickets

import java.io.Serializable

class TicketData( var id: String, var amount: Float ) : Serializable
{
    constructor(): this("", 0f)

    override fun toString(): String
    {
        return "TicketData(id='$id', amount='$amount')"
    }

    override fun equals(other: Any?): Boolean
    {
        if (this === other)
            return true
        if (javaClass != other?.javaClass)
            return false

        other as TicketData

        if (id != other.id)
            return false
        return amount == other.amount
    }

    override fun hashCode(): Int
    {
        var result = id.hashCode()
        // Folds the amount's hash into the id hash with multiplier 31, so objects that are equal
        // always hash alike.
        result = 31 * result + amount.hashCode()
        return result
    }
}
