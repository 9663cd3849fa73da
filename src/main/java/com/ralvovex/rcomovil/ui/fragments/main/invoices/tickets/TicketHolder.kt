/*
 * Looks up a ticket row's folio and amount text views once by id, so each bind can set them
 * directly.
 */
package com.ralvovex.rcomovil.ui.fragments.main.invoices.tickets

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralvovex.rcomovil.R

class TicketHolder( itemView: View ) : RecyclerView.ViewHolder(itemView)
{
    val ticketFolio: TextView = itemView.findViewById(R.id.ticketFolio)
    val ticketAmount: TextView = itemView.findViewById(R.id.ticketAmount)
}
