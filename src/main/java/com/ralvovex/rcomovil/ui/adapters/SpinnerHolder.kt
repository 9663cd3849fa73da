/*
 * Looks up the resItem TextView of a spinner row once, on construction.
 */
package com.ralvovex.rcomovil.ui.adapters

import android.view.View
import android.widget.TextView
import com.ralvovex.rcomovil.R

open class SpinnerHolder(itemView: View) {
    val title: TextView = itemView.findViewById(R.id.resItem)
}
