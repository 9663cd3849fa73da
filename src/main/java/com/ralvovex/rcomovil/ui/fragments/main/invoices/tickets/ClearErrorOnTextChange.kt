/*
 * Watches an edited field and clears the error on its text input layout whenever the text is about
 * to change.
 */
package com.ralvovex.rcomovil.ui.fragments.main.invoices.tickets

import android.text.Editable
import android.text.TextWatcher

import com.google.android.material.textfield.TextInputLayout

class ClearErrorOnTextChange internal constructor(private val textInputLayout: TextInputLayout) : TextWatcher
{
    override fun afterTextChanged( s: Editable? )
    {

    }

    // Runs before every edit, so the error is gone by the first keystroke.
    override fun beforeTextChanged( s: CharSequence?, start: Int, count: Int, after: Int )
    {
        textInputLayout.error = null
    }

    override fun onTextChanged( s: CharSequence?, start: Int, before: Int, count: Int )
    {

    }
}
