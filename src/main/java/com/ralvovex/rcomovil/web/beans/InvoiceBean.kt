package com.ralvovex.rcomovil.web.beans

import com.ralvovex.rcomovil.ui.fragments.main.invoices.tickets.Ticket

/**
 * Solicitud de /generafactura: la factura y sus tickets.
 */
class InvoiceBean(val Factura: Invoice, val Tickets: Collection<Ticket>)
