package com.ralvovex.rcomovil.ui.fragments.main.dashboard

import android.view.View

/**
 * Los campos de fecha del historial no se editan: al recibir el foco abren su calendario.
 */
internal object OpenCalendarOnFocus : View.OnFocusChangeListener {
    /**
     * Only gaining focus counts as a click. Losing focus does nothing.
     */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) view.performClick()
    }
}
