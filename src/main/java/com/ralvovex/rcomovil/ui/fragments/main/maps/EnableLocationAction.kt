/*
 * No-argument callback that, when invoked, configures the fragment's Google map with the
 * fragment's host activity.
 */
package com.ralvovex.rcomovil.ui.fragments.main.maps

internal class EnableLocationAction(private val handler: MapReadyHandler) : () -> Unit {
    override fun invoke() = configure()

    private fun configure() {
        handler.fragment.configGoogleMap(handler.fragment.requireActivity())
    }
}
