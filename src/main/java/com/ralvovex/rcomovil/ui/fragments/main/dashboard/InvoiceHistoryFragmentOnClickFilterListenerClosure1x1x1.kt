package com.ralvovex.rcomovil.ui.fragments.main.dashboard

import androidx.appcompat.app.AlertDialog

internal class InvoiceHistoryFragmentOnClickFilterListenerClosure1x1x1(private val dialog: AlertDialog) : Runnable {
    override fun run() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
