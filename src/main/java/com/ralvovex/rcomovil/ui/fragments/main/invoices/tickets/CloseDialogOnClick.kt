package com.ralvovex.rcomovil.ui.fragments.main.invoices.tickets

import android.content.DialogInterface

// Button listener that only lets the dialog close
internal object CloseDialogOnClick : DialogInterface.OnClickListener
{
    // Does nothing. Closing is left to the dialog's own button handling.
    override fun onClick( dialog: DialogInterface, which: Int )
    {
    }
}
