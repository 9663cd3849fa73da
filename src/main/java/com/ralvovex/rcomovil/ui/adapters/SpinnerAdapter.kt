/*
 * Adapts a list of arbitrary objects to a spinner, showing each item's toString() in a
 * simple_list_item row. getView inflates a row only when no recycled view is given, and both paths
 * then write the text through renderView, which wraps the row in a SpinnerHolder to find its
 * TextView.
 */
package com.ralvovex.rcomovil.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.ralvovex.rcomovil.R

class SpinnerAdapter(val context: Context, private val itemList: ArrayList<Any>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var view = convertView
        if (view == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.simple_list_item, parent, false)
            view?.let { renderView(it, itemList[position])}
            view?.tag = itemList[position]
        } else {
            itemList[position].let { renderView(view, it)}
        }
        return view
    }

    override fun getItem(position: Int): Any {
        return itemList[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids come from hashCode, so equal items share an id.
        return itemList[position].hashCode().toLong()
    }

    override fun getCount(): Int {
        return itemList.size
    }
    private fun renderView(view: View, item: Any) {
        val holder = SpinnerHolder(view)
        holder.title.text = item.toString()
        holder.title.isSelected = false
    }
}
