/*
 * Shows tickets in a RecyclerView: each row is inflated from ticket_item into a TicketHolder, then
 * filled from the ticket at the same position in dataAdapter.
 */
package com.ralvovex.rcomovil.ui.fragments.main.invoices.tickets

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ralvovex.rcomovil.R

import java.util.LinkedList

class TicketAdapter : RecyclerView.Adapter<TicketHolder>()
{
    /**
     * Backing list read by getItemCount and onBindViewHolder; each row position indexes straight
     * into it.
     */
    val dataAdapter: LinkedList<Ticket> = LinkedList()

    override fun onCreateViewHolder( parent: ViewGroup, viewType: Int): TicketHolder
    {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.ticket_item,
                parent, false)
        return TicketHolder(view)
    }

    override fun getItemCount() = dataAdapter.size

    override fun onBindViewHolder( holder: TicketHolder, position: Int )
    {
        val ticket: Ticket = dataAdapter[position]
        holder.ticketFolio.text = ticket.Referencia
        // Formats the total with the amount string resource and the row's own context.
        holder.ticketAmount.text = holder.itemView.context.getString(R.string.amount, ticket.Total)
    }
}
