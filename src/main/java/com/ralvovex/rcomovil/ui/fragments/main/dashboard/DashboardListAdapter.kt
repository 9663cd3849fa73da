/*
 * Shows dashboard entries of any DashboardItemBean kind as rows, each with a heading line and a
 * message line. Tapping a row for an Accident replaces the main container with MapsFragment,
 * passing the accident under "selectedAccident". setDataAdapter only swaps the list reference and
 * does not notify RecyclerView, so refreshing the rows is up to the caller.
 */
package com.ralvovex.rcomovil.ui.fragments.main.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.tools.DateUtils
import com.ralvovex.rcomovil.ui.fragments.MyFragmentManager
import com.ralvovex.rcomovil.ui.fragments.main.maps.MapsFragment
import com.ralvovex.rcomovil.web.beans.Accident
import com.ralvovex.rcomovil.web.beans.DashboardItemBean
import java.util.LinkedList

/**
 * Lista de incidencias, auxilios viales y mensajes del dashboard; una incidencia con ubicacion abre el mapa en ella.
 */
class DashboardListAdapter : RecyclerView.Adapter<DashboardListAdapter.DashboardItemHolder>() {
    /**
     * The out projection accepts a list of any single bean subtype; the adapter only reads from
     * it.
     */
    private var dataAdapter: LinkedList<out DashboardItemBean> = LinkedList()

    fun setDataAdapter(data: LinkedList<out DashboardItemBean>) {
        dataAdapter = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = DashboardItemHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.dashboard_item, parent, false)
    )

    override fun getItemCount(): Int = dataAdapter.size

    override fun onBindViewHolder(holder: DashboardItemHolder, position: Int) {
        val item = dataAdapter[position]
        // Short date followed by the action. For an Accident the action is its tramo, and for an
        // AdsBean it is its title.
        holder.itemDate.text = "${DateUtils.getInstance().formatDate(DateUtils.DATE_SHORT_PATTERN, item.getDate())} ${item.getAction()}"
        holder.itemMessage.text = item.getMessage()
        holder.itemView.setOnClickListener {
            // Rows of other kinds still get a listener, but it does nothing. Accident is the
            // Parcelable bean here, which putParcelable needs.
            if (item is Accident) {
                MyFragmentManager.getInstance().replaceFragment(
                    MapsFragment.instance, R.id.mainContainer, Bundle().apply { putParcelable("selectedAccident", item) }
                )
            }
        }
    }

    class DashboardItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemDate: TextView = itemView.findViewById(R.id.itemDate)
        val itemMessage: TextView = itemView.findViewById(R.id.itemMessage)
    }
}
