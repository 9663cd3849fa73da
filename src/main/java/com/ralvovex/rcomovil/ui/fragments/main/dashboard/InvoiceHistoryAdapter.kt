/*
 * Binds invoice search results to history rows. Each row shows the business name and a detail
 * line, and carries its invoice as the view's tag, so the single shared clickListener can read
 * view.tag to learn which invoice was tapped.
 */
package com.ralvovex.rcomovil.ui.fragments.main.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.web.beans.SearchInvoiceBean

/**
 * Lista de facturas del historial; cada renglon lleva su factura como tag para [clickListener].
 */
class InvoiceHistoryAdapter(private val clickListener: View.OnClickListener) :
    RecyclerView.Adapter<InvoiceHistoryAdapter.InvoiceHolder>() {
    /**
     * Public and filled directly by the owner; the adapter never notifies itself of changes.
     */
    val dataAdapter = ArrayList<SearchInvoiceBean.Response>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = InvoiceHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.invoice_history_item, parent, false)
    )

    override fun getItemCount(): Int = dataAdapter.size

    override fun onBindViewHolder(holder: InvoiceHolder, position: Int) {
        val item = dataAdapter[position]
        holder.name.text = item.RAZONSOCIAL
        // For example, FECHA f, SERIE "A", FOLIO "7" and TOTAL "150.00" give "f A7 $150.00". A
        // null series or folio adds nothing rather than "null".
        holder.detail.text = "${item.FECHA} ${item.SERIE ?: ""}${item.FOLIO ?: ""} $${item.TOTAL}"
        // Set on every bind because holders are recycled; without it the listener would get the
        // invoice of an earlier position.
        holder.itemView.tag = item
        holder.itemView.setOnClickListener(clickListener)
    }

    class InvoiceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.historyItemName)
        val detail: TextView = itemView.findViewById(R.id.historyItemDetail)
    }
}
