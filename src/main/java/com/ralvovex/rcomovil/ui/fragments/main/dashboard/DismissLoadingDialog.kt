/*
 * A Runnable that closes the given dialog when run, but only if it is still showing.
 */
package com.ralvovex.rcomovil.ui.fragments.main.dashboard

import androidx.appcompat.app.AlertDialog

internal class DismissLoadingDialog(private val dialog: AlertDialog) : Runnable {
    override fun run() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
