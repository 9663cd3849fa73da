/*
 * Wraps the maps fragment's Google Map setup for the given activity as a no-argument callable.
 */
package com.ralvovex.rcomovil.ui.fragments.main.maps

import androidx.fragment.app.FragmentActivity

internal class ConfigGoogleMapAction(
    val activity: FragmentActivity,
    private val fragment: MapsFragment
) : () -> Unit {

    override fun invoke() = configure()

    private fun configure() {
        fragment.configGoogleMap(activity)
    }
}
