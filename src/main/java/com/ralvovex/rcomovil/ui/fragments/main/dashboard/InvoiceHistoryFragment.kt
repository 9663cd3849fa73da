/*
 * Shows a list of invoices passed in the fragment arguments, lets the user pick a start and end
 * date through two date-picker dialogs, and hands filtering to FilterInvoicesOnClick through the
 * floating button. Tapping a row downloads that invoice's PDF and then its XML in two chained
 * requests under one loading dialog. The saved files' URIs collect in uriFiles and the PDF's open
 * intent in openPDF. The final prompt and the notification use these to open or share the files.
 * Picking either date or resuming the fragment empties uriFiles.
 */
package com.ralvovex.rcomovil.ui.fragments.main.dashboard

import android.app.Activity
import android.app.DatePickerDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.activities.MainActivity
import com.ralvovex.rcomovil.tools.DateUtils
import com.ralvovex.rcomovil.tools.NotificationBuilder
import com.ralvovex.rcomovil.tools.SaveFile
import com.ralvovex.rcomovil.ui.alerts.LoadingDialogBuilder
import com.ralvovex.rcomovil.web.beans.SearchInvoiceBean
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.controllers.ManagerInvoicesController

import java.util.ArrayList
import java.util.GregorianCalendar

class InvoiceHistoryFragment : Fragment() {
    /**
     * Built at construction with the row click handler, so every row tap goes to downloadPDF; each
     * row view must carry its SearchInvoiceBean.Response as its tag.
     */
    internal val adapter: InvoiceHistoryAdapter = InvoiceHistoryAdapter(onClickItem())
    /**
     * Selected range, seeded from DateUtils and replaced by the picker callbacks;
     * updateSelectedDate writes both values into the text fields.
     */
    internal var initDate = DateUtils.getInstance().getActualMinDate()
    internal var endDate = DateUtils.getInstance().getActualMaxDate()
    /**
     * Set by initDateDialogs in onViewCreated before the date field click listeners are attached,
     * so show() never meets an uninitialized dialog.
     */
    internal lateinit var initDateDialog: DatePickerDialog
    internal lateinit var endDateDialog: DatePickerDialog
    /**
     * Empty intent until a PDF download succeeds; the open button and the notification launch
     * whatever it holds at that moment.
     */
    internal var openPDF: Intent = Intent()
    /**
     * Files of the latest download, PDF first and then XML, handed to both share intents.
     */
    internal val uriFiles: ArrayList<Uri?> = arrayListOf()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.invoice_history_fragment, container, false)
    }

    /**
     * Besides refreshing both fields, this empties uriFiles, so each date change and each resume
     * discards the previous download's file list.
     */
    private fun updateSelectedDate() {
        requireView().findViewById<TextInputEditText>(R.id.historyInitDate).setText(
            DateUtils.getInstance().formatDate(
                DateUtils.DATE_PATTERN_JSON,
                initDate
            )
        )
        requireView().findViewById<TextInputEditText>(R.id.historyEndDate).setText(
            DateUtils.getInstance().formatDate(
                DateUtils.DATE_PATTERN_JSON,
                endDate
            )
        )
        uriFiles.clear()
    }

    private fun onClickItem(): View.OnClickListener {
        return View.OnClickListener {
            // Throws ClassCastException if a row's tag holds anything other than a
            // SearchInvoiceBean.Response.
            val item: SearchInvoiceBean.Response = it.tag as SearchInvoiceBean.Response
            this.downloadPDF(context!!, item)
        }
    }

    private fun initDateDialogs(context: Context) {
        // The pickers start at DateUtils' current min and max dates, not at initDate and endDate.
        val initCalendar = DateUtils.getInstance().getActualMinDate()
        this.initDateDialog = DatePickerDialog(
            context,
            DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                this.initDate = GregorianCalendar(year, month, dayOfMonth).time
                updateSelectedDate()
            },
            DateUtils.getInstance().getYear(initCalendar),
            DateUtils.getInstance().getMoth(initCalendar),
            DateUtils.getInstance().getDay(initCalendar)
        )
        val endCalendar = DateUtils.getInstance().getActualMaxDate()
        this.endDateDialog = DatePickerDialog(
            context,
            DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                this.endDate = GregorianCalendar(year, month, dayOfMonth).time
                updateSelectedDate()
            },
            DateUtils.getInstance().getYear(endCalendar),
            DateUtils.getInstance().getMoth(endCalendar),
            DateUtils.getInstance().getDay(endCalendar)
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.invoiceHistoryList).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.invoiceHistoryList).adapter = adapter
        // Requires a "historyList" parcelable list argument, or the !! throws; items are added to
        // whatever the adapter already holds.
        adapter.dataAdapter.addAll(arguments?.getParcelableArrayList("historyList")!!)
        initDateDialogs(requireContext())
        requireView().findViewById<FloatingActionButton>(R.id.fabFilterHistory)
            .setOnClickListener(onClickFilterListener())
        // With no initial invoices, the filter runs at once, as if the user had tapped the button.
        if (this.adapter.dataAdapter.size == 0) {
            requireView().findViewById<FloatingActionButton>(R.id.fabFilterHistory).callOnClick()
        }

        //ocultar el teclado
        requireView().findViewById<TextInputEditText>(R.id.historyInitDate).keyListener = null
        // Focus changes go to OpenCalendarOnFocus, while the click listener below opens the picker
        // directly.
        requireView().findViewById<TextInputEditText>(R.id.historyInitDate)
            .onFocusChangeListener = onFocusChange()
        requireView().findViewById<TextInputEditText>(R.id.historyInitDate)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    initDateDialog.show()
                }
            })
        requireView().findViewById<TextInputEditText>(R.id.historyEndDate).keyListener = null
        requireView().findViewById<TextInputEditText>(R.id.historyEndDate)
            .onFocusChangeListener = onFocusChange()
        requireView().findViewById<TextInputEditText>(R.id.historyEndDate)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    endDateDialog.show()
                }
            })
    }

    private fun onClickFilterListener(): View.OnClickListener {
        return FilterInvoicesOnClick(this)
    }

    override fun onResume() {
        super.onResume()
        // The cast assumes the host is MainActivity; any other host throws here.
        val parent: MainActivity = activity as MainActivity
        parent.findViewById<Toolbar>(R.id.mainToolbar).navigationIcon =
            ContextCompat.getDrawable(parent, R.drawable.ic_arrow_back)
        parent.findViewById<Toolbar>(R.id.mainToolbar).logo = null
        parent.setToolbarTitle(R.string.title_invoice_history)
        // Shows the chosen dates again and clears uriFiles every time the fragment resumes.
        updateSelectedDate()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        RequestManager.cancelAll()
    }

    private fun downloadPDF(
        context: Context,
        item: SearchInvoiceBean.Response
    ) {
        // A single loading dialog, whose message includes FACTURALINK, stays open across both the
        // PDF and the XML requests; it is dismissed only at the end of the chain or on either
        // error.
        val dialog =
            LoadingDialogBuilder(
                context, getString(
                    R.string.invoice_downloading,
                    item.FACTURALINK.toString()
                )
            ).show()
        ManagerInvoicesController.getInstance().downloadInvoice(context,
            item.FACTURALINK,
            PATH_REQUEST.DOWNLOAD_INVOICE,
            Response.Listener<NetworkResponse> { response ->
                val file = SaveFile(activity!!).write(response)
                openPDF = file.openFileIntent()
                // Reset and then add, so the list starts with this invoice's PDF and downloadXML
                // appends the XML after it.
                uriFiles.clear()
                uriFiles.add(file.uri)
                // The XML is requested only after the PDF is saved; a PDF error ends the chain at
                // the error listener below.
                downloadXML(context, item, dialog)
            },
            Response.ErrorListener {
                Toast.makeText(context, R.string.invoice_downloading_error, Toast.LENGTH_LONG)
                    .show()
                dialog.dismiss()
            })
    }

    private fun showNotification(facturaLink: Long) {
        try {
            val message = getString(R.string.invoice_download_message)

            // The negative button shares both files and the positive one starts openPDF; the
            // system notification below offers the same two choices.
            AlertDialog.Builder(context!!)
                .setNegativeButton(
                    R.string.prompt_share, DialogInterface.OnClickListener { _, _ ->
                        shareInvoicesFiles()
                    }
                )
                .setPositiveButton(R.string.prompt_open, DialogInterface.OnClickListener { _, _ ->
                    startActivity(openPDF)
                })
                .setMessage(message)
                .show()

            val notification = NotificationBuilder(activity!!)
            val title = getString(R.string.invoice_download_title)
            val content = getString(R.string.invoice_download_message)
            // Request code 0 with no flags wraps openPDF as it stands now.
            val openPdfIntent = PendingIntent.getActivity(activity, 0, openPDF, 0)
            val shareAction = shareInvoicesAction()
            // The notification id is facturaLink.toInt(), which keeps only the low 32 bits, so
            // 4294967297 becomes 1.
            notification.showNotification(
                facturaLink.toInt(), R.drawable.rco_logo_minimalist, R.drawable.ic_file_download,
                title, content, openPdfIntent, shareAction
            )
        } catch (e: Exception) {
            // Any failure while building the prompt or the notification is logged and swallowed,
            // so downloadXML still goes on to dismiss the loading dialog.
            Log.e(javaClass.simpleName, "showNotification(facturaLink: $facturaLink)", e)
        }
    }

    private fun onFocusChange(): View.OnFocusChangeListener {
        return OpenCalendarOnFocus
    }

    private fun shareInvoicesFiles() {
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND_MULTIPLE
            // Every URI in uriFiles, PDF and XML, is sent as one multi-file stream under a generic
            // application type.
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriFiles)
            type = "application/*"
        }
        startActivity(Intent.createChooser(shareIntent, getString(R.string.prompt_share)))
    }

    private fun shareInvoicesAction(): NotificationCompat.Action {
        val actionTitle = getString(R.string.prompt_share_invoice)
        val context = activity

        val intent = Intent().apply {
            action = Intent.ACTION_SEND_MULTIPLE
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriFiles)
            type = "application/*"
        }

        // FLAG_UPDATE_CURRENT with request code 0 makes a matching existing PendingIntent take
        // this intent's extras, so the action carries the current uriFiles.
        val action = PendingIntent.getActivity(
            context, 0, Intent.createChooser(
                intent,
                getString(R.string.prompt_share)
            ), PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Action.Builder(
            R.drawable.ic_share,
            actionTitle,
            action
        ).build()
    }

    /**
     * Second step after downloadPDF: it saves the XML, shows the prompt and the notification, and
     * finally closes the shared loading dialog.
     */
    internal fun downloadXML(
        context: Context,
        item: SearchInvoiceBean.Response,
        dialog: AlertDialog
    ) {
        ManagerInvoicesController.getInstance().downloadInvoice(context,
            item.FACTURALINK,
            PATH_REQUEST.DOWNLOAD_XML,
            Response.Listener<NetworkResponse> { response ->
                uriFiles.add(SaveFile(context as Activity).write(response).uri)
                showNotification(item.FACTURALINK)
                dialog.dismiss()
            },
            Response.ErrorListener {
                Toast.makeText(context, R.string.invoice_downloading_error, Toast.LENGTH_LONG)
                    .show()
                // An XML failure still leaves the PDF's URI in uriFiles and openPDF set, but no
                // prompt or notification is shown.
                dialog.dismiss()
            })
    }
}
