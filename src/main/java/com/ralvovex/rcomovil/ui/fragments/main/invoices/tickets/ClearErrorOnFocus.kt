/*
 * Clears the error shown on a text input layout when its field gains focus.
 */
package com.ralvovex.rcomovil.ui.fragments.main.invoices.tickets

import android.view.View

import com.google.android.material.textfield.TextInputLayout

internal class ClearErrorOnFocus(private val textInputLayout: TextInputLayout) : View.OnFocusChangeListener
{
    override fun onFocusChange( view: View, hasFocus: Boolean )
    {
        // Losing focus keeps any error already shown.
        if (hasFocus)
        {
            textInputLayout.error = null
        }
    }
}
