/*
 * Supplies info-window contents for Google Maps markers whose tag implements CustomMapInfoItem,
 * filling a title and two snippet lines. One layout is inflated at construction and reused for
 * every marker, so each render overwrites the text shown for the previous marker.
 */
package com.ralvovex.rcomovil.ui.fragments.main.maps

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.ralvovex.rcomovil.R

class CustomMapInfoWindow(private val context: Context) : GoogleMap.InfoWindowAdapter {
    private val mContents: View

    private val layoutInflater: LayoutInflater
        get() = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    init {
        mContents = layoutInflater.inflate(R.layout.cusmtom_map_info_window, null, false)
    }

    /**
     * Returning null keeps the map's default window frame, and the map then asks getInfoContents
     * for the inner view.
     */
    override fun getInfoWindow(marker: Marker?): View? {
        return null
    }

    override fun getInfoContents(marker: Marker?): View? {
        val mapInfoItem = marker?.tag
        // A null marker, a marker with no tag or a tag of another type gets null, so the map shows
        // its default contents.
        if (mapInfoItem !is CustomMapInfoItem) return null

        return render(mapInfoItem)
    }

    private fun render(mapInfoItem: CustomMapInfoItem): View {
        mContents.findViewById<TextView>(R.id.mapInfoTitle).text = mapInfoItem.getTitle()
        mContents.findViewById<TextView>(R.id.mapInfoSnippet1).text = mapInfoItem.getSnippet1()

        mContents.findViewById<TextView>(R.id.mapInfoSnippet2).text = mapInfoItem.getSnippet2()

        return mContents
    }

    interface CustomMapInfoItem {
        fun getType(): String
        fun getTitle(): String
        fun getSnippet1(): String
        fun getSnippet2(): String
        fun getLatLng(): LatLng
    }
}
