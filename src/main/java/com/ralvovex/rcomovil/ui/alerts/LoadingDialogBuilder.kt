/*
 * Builds a non-cancelable loading dialog whose message, given as text or a string resource, fills
 * the layout's loadingMessage view.
 */
package com.ralvovex.rcomovil.ui.alerts

import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ralvovex.rcomovil.R

class LoadingDialogBuilder(context: Context, private val message: String?): AlertDialog.Builder(context){
    constructor(context: Context, messageResId: Int):
            this(context, context.getString(messageResId))

    init {
        setView(R.layout.loading_alert_dialog)
        setCancelable(false)
    }
    override fun show(): AlertDialog {
        // The dialog's views exist only after super.show(), so the message is set afterwards.
        val dialog = super.show()
        (dialog.findViewById<TextView>(R.id.loadingMessage) as TextView).text = message
        return dialog
    }
}
