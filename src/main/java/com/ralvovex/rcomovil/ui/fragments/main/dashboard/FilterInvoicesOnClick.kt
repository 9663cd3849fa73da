/*
 * Handles a tap on the history filter. It shows a loading dialog and asks
 * ManagerInvoicesController for the stored invoicing user's invoices between the fragment's
 * initDate and endDate. The same dialog goes to both the success listener and the error listener.
 * Whatever the request does, it also posts a DismissLoadingDialog for that dialog to the main
 * looper 30 seconds later.
 */
package com.ralvovex.rcomovil.ui.fragments.main.dashboard

import android.os.Handler
import android.os.Looper
import android.view.View
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.tools.DateUtils
import com.ralvovex.rcomovil.ui.alerts.LoadingDialogBuilder
import com.ralvovex.rcomovil.web.beans.SearchInvoiceBean
import com.ralvovex.rcomovil.web.controllers.ManagerInvoicesController
import java.util.concurrent.TimeUnit

/**
 * Boton de filtro del historial: consulta las facturas del usuario en el rango de fechas del fragmento.
 */
internal class FilterInvoicesOnClick(val fragment: InvoiceHistoryFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        val context = fragment.requireContext()
        val dialog = LoadingDialogBuilder(context, R.string.message_downloading_data).show()
        val userId = PreferenceManager(context).userIdAPIInvoices
        // Both dates are read from the fragment at tap time, so whatever set initDate or endDate
        // beforehand decides what is sent.
        ManagerInvoicesController.getInstance().getInvoicesByDate(
            context,
            SearchInvoiceBean(
                userId = userId,
                dateIni = DateUtils.getInstance().formatDate(DateUtils.DATE_PATTERN_API, fragment.initDate),
                dateEnd = DateUtils.getInstance().formatDate(DateUtils.DATE_PATTERN_API, fragment.endDate),
                status = ""
            ),
            FilteredInvoicesListener(dialog, this),
            FilterInvoicesErrorListener(dialog, this)
        )
        Handler(Looper.getMainLooper()).postDelayed(
            DismissLoadingDialog(dialog), TimeUnit.SECONDS.toMillis(30)
        )
    }
}
