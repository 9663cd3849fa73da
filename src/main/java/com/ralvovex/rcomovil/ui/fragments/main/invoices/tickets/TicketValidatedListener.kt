/*
 * Forwards a ticket validation response to the ticket fragment, paired with the ticket given when
 * the listener was built.
 */
package com.ralvovex.rcomovil.ui.fragments.main.invoices.tickets

import com.android.volley.Response
import com.ralvovex.rcomovil.web.beans.ValidationResponse

internal class TicketValidatedListener(
    private val newTicket: Ticket,
    private val fragment: AddTicketFragment
) : Response.Listener<ValidationResponse>
{
    override fun onResponse( response: ValidationResponse )
    {
        fragment.onValidatedTicket(newTicket, response)
    }
}
