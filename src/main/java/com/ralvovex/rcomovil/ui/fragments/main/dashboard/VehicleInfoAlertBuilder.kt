/*
 * Builds the road-aid dialog, which asks for vehicle brand, model, plates and color and hands them
 * to onAccept as a map keyed by StringConstants. Brands are requested from RoadAidRepository as
 * soon as the builder is created. Each brand selection requests that brand's models, and both
 * lists are put into their spinners on the UI thread. OK reads the current selections and text
 * fields, and Close only dismisses.
 */
package com.ralvovex.rcomovil.ui.fragments.main.dashboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.database.repositories.RoadAidRepository
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.ui.adapters.SpinnerAdapter
import org.jetbrains.anko.runOnUiThread

/**
 * Dialogo de la solicitud de auxilio vial: marca, modelo, placas y color del vehiculo.
 */
class VehicleInfoAlertBuilder(context: Context, parent: ViewGroup, onAccept: (Map<String, String>) -> Unit) :
    AlertDialog.Builder(context) {
    private val repository = RoadAidRepository(context)
    private val root: View = LayoutInflater.from(context).inflate(R.layout.vehicle_info_dialog, parent, false)
    /**
     * The brand and model rows share one included layout, so each spinner and title has to be
     * found inside its own row. Looking up R.id.spinner from root would return only the first
     * match.
     */
    private val brandSpinner: Spinner = root.findViewById<View>(R.id.vehicleBrand).findViewById(R.id.spinner)
    private val modelSpinner: Spinner = root.findViewById<View>(R.id.vehicleModel).findViewById(R.id.spinner)

    init {
        root.findViewById<View>(R.id.vehicleBrand).findViewById<TextView>(R.id.title).setText(R.string.prompt_brand)
        root.findViewById<View>(R.id.vehicleModel).findViewById<TextView>(R.id.title).setText(R.string.prompt_model)
        // The spinner is filled through runOnUiThread because views may only be changed on the
        // main thread, and the code does not assume the repository callback arrives there.
        repository.getAllVehicleBrands { brands -> context.runOnUiThread { fill(brandSpinner, brands) } }
        brandSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Setting an adapter on brandSpinner selects its first brand and fires this
                // listener, so the models follow the default brand without a tap. Each later pick
                // replaces the whole model list.
                repository.getModelsByBrands(brandSpinner.selectedItem.toString()) { models ->
                    context.runOnUiThread { fill(modelSpinner, models) }
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {}
        }
        setView(root)
        setTitle(R.string.title_road_aid)
        setNegativeButton(R.string.close, null)
        // A null selection, from a list not yet loaded or an empty one, becomes an empty string,
        // so onAccept always receives all four keys.
        setPositiveButton(R.string.ok) { _, _ ->
            onAccept(
                mapOf(
                    StringConstants.VEHICLE_BRAND to (brandSpinner.selectedItem?.toString() ?: ""),
                    StringConstants.VEHICLE_MODEL to (modelSpinner.selectedItem?.toString() ?: ""),
                    StringConstants.VEHICLE_PLATES to root.findViewById<TextInputEditText>(R.id.inputVehiclePlates).text.toString(),
                    StringConstants.VEHICLE_COLOR to root.findViewById<TextInputEditText>(R.id.inputVehicleColor).text.toString()
                )
            )
        }
    }

    private fun fill(spinner: Spinner, items: List<String>) {
        spinner.adapter = SpinnerAdapter(spinner.context, ArrayList(items))
    }
}
