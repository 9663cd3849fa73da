/*
 * Holds a ticket reference and its total; equality and hashing use both values, while toString
 * returns only the reference.
 */
package com.ralvovex.rcomovil.ui.fragments.main.invoices.tickets

class Ticket( val Referencia: String, val Total: Double )
{
    override fun toString(): String
    {
        return Referencia
    }

    override fun equals( other: Any?): Boolean
    {
        if (this === other)
            return true

        if (javaClass != other?.javaClass)
            return false

        other as Ticket

        return if (Referencia != other.Referencia)
            false
        else Total == other.Total
    }

    override fun hashCode(): Int
    {
        var result = Referencia.hashCode()
        // Folds the total's hash into the reference hash with multiplier 31, matching equals.
        result = 31 * result + Total.hashCode()
        return result
    }
}
