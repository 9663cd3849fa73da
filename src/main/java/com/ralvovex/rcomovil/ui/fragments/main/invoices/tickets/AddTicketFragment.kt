/*
 * Builds a list of purchase tickets (folio and amount), checks each one with the server, then asks
 * the server for an invoice covering all of them and downloads the resulting PDF and XML files. A
 * ticket comes from the form or from a scanner broadcast. It passes through validateTicketRequest,
 * which does a local duplicate check and a server call, and lands in the adapter through
 * addTicket. Generating an invoice chains requestInvoice, onInvoiceGenerated,
 * postInvoiceGenerated, onDownloadPDFComplete, onDownloadXML, saveInvoice and finally
 * onProcessDone, which clears the list. The chain shares three pieces of state: the adapter's
 * ticket list, the single loading dialog in alertDialog, and uriFiles, which gathers saved file
 * Uris for the share action. The broadcast receiver must be created in onCreateView before
 * onViewCreated registers it, and onDestroyView unregisters it.
 */
package com.ralvovex.rcomovil.ui.fragments.main.invoices.tickets

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.activities.MainActivity
import com.ralvovex.rcomovil.database.entities.BillingProfile
import com.ralvovex.rcomovil.database.entities.Business
import com.ralvovex.rcomovil.database.entities.WayToPay
import com.ralvovex.rcomovil.database.repositories.CatalogInvoiceRepository
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.tools.CheckAppPermmisions
import com.ralvovex.rcomovil.tools.NotificationBuilder
import com.ralvovex.rcomovil.tools.SaveFile
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.tools.SwipeToDeleteCallback
import com.ralvovex.rcomovil.tools.ValidateFormUtil
import com.ralvovex.rcomovil.tools.scanner.QRScannerActivity
import com.ralvovex.rcomovil.ui.alerts.LoadingDialogBuilder
import com.ralvovex.rcomovil.web.beans.Invoice
import com.ralvovex.rcomovil.web.beans.InvoiceBean
import com.ralvovex.rcomovil.web.beans.SaveInvoiceBean
import com.ralvovex.rcomovil.web.beans.TicketBean
import com.ralvovex.rcomovil.web.beans.ValidationResponse
import com.ralvovex.rcomovil.web.commons.PATH_REQUEST
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.controllers.ManagerInvoicesController

class AddTicketFragment : Fragment() {

    /**
     * The adapter's dataAdapter is the working ticket list. It is used for duplicate checks, the
     * invoice request, the saved folio string and the total, and every change to it is followed by
     * a notify call.
     */
    private val adapter: TicketAdapter = TicketAdapter()
    /**
     * Assigned in onCreateView. onViewCreated registers it and onDestroyView unregisters it, so
     * both rely on that assignment having run first.
     */
    private lateinit var broadcastReceiver: BroadcastReceiver
    private var catalogInvoiceRepository: CatalogInvoiceRepository? = null
    /**
     * Holds the loading dialog for whichever request is in flight, and each new request replaces
     * it. It is dismissed by onValidatedTicket, by a failed onInvoiceGenerated, by onProcessDone
     * and by defaultErrorListener.
     */
    internal var alertDialog: AlertDialog? = null
    /**
     * Collects the Uris of the PDF and XML files saved for the current invoice, which the
     * notification's share action sends together. It is cleared when the view is created and
     * before each invoice request.
     */
    private val uriFiles= ArrayList<Uri?>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The receiver is built here so it exists before onViewCreated registers it.
        broadcastReceiver= initBroadcastReceiver()
        return inflater.inflate(R.layout.add_tickets_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registers with the local broadcast manager only when a context is present. onDestroyView
        // removes the same receiver.
        registerScannerIntentFilter()
        // Assumes the host is MainActivity; any other host throws ClassCastException here.
        val mContext=activity as MainActivity

        requireView().findViewById<RecyclerView>(R.id.ticketsList).apply {
            layoutManager = LinearLayoutManager(mContext)
            adapter = this@AddTicketFragment.adapter
        }

        requireView().findViewById<ExtendedFloatingActionButton>(R.id.actionAddTicket).setOnClickListener {
            onAddTicketListener()
        }

        // Swiping a row deletes it, with an undo option, through swipeToDeleteCallBack.
        ItemTouchHelper(swipeToDeleteCallBack(mContext)).attachToRecyclerView(
            requireView().findViewById<RecyclerView>(R.id.ticketsList)
        )

        requireView().findViewById<Button>(R.id.actionGenerateInvoice).setOnClickListener {
            onActionGenerateInvoice()
        }

        catalogInvoiceRepository= CatalogInvoiceRepository(mContext)
        mContext.setToolbarTitle(R.string.title_add_tickets)

        // The folio field's end icon starts the camera permission flow that leads to the QR
        // scanner.
        requireView().findViewById<TextInputLayout>(R.id.tilTicketFolio).setEndIconOnClickListener {
            requestCameraPermissions()
        }

        // Each field's error is cleared when it gains focus or when its text changes.
        setOnFocusChange(requireView().findViewById<TextInputLayout>(R.id.tilTicketAmount))
        setOnFocusChange(requireView().findViewById<TextInputLayout>(R.id.tilTicketFolio))
        uriFiles.clear()
    }

    private fun registerScannerIntentFilter(){
        context?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(
                broadcastReceiver, IntentFilter(StringConstants.SCANNER_INTENT_FILTER)
            )
        }
    }

    /**
     * Handles SCANNER_INTENT_FILTER broadcasts. It expects a TicketData in SCANNER_INTENT_DATA,
     * copies the id and amount into the form, and validates the ticket at once. This bypasses
     * validateForm and does not disable the add button.
     */
    private fun initBroadcastReceiver(): BroadcastReceiver =
        object : BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent?) {
                Log.i("BroadcastReceiver", "intent   $intent")
                Log.i("BroadcastReceiver", "SCANNER_INTENT_DATA   ${intent?.getSerializableExtra(StringConstants.SCANNER_INTENT_DATA)}")

                // The nullable cast yields null when the extra is missing, which leads to the
                // error dialog below. An extra of any other type throws ClassCastException.
                val ticketData= intent?.getSerializableExtra(StringConstants.SCANNER_INTENT_DATA) as TicketData?

                if (ticketData != null) {
                    requireView().findViewById<TextInputEditText>(R.id.addTicketFolio).setText(
                        ticketData.id
                    )
                    requireView().findViewById<TextInputEditText>(R.id.addTicketAmount).setText(
                        ticketData.amount.toString()
                    )

                    validateTicketRequest(
                        ticketData.id,
                        ticketData.amount.toString()
                    )
                }else {
                    AlertDialog.Builder(requireActivity())
                        .setMessage(R.string.error_ticket_no_data)
                        .setPositiveButton(R.string.close, CloseDialogOnClick)
                        .show()
                }
            }
        }


    /**
     * Drops focus from both inputs and hides the keyboard through MainActivity, so errors and the
     * keyboard do not linger during a request.
     */
    private fun clearFocus(){
        requireView().findViewById<TextInputEditText>(R.id.addTicketFolio).clearFocus()
        requireView().findViewById<TextInputEditText>(R.id.addTicketAmount).clearFocus()
        (activity as MainActivity).hideKeyboard()
    }

    /**
     * Does nothing when the layout or its editText is null.
     */
    private fun setOnFocusChange(textInputLayout: TextInputLayout?){
        textInputLayout?.editText?.let {
            it.onFocusChangeListener = ClearErrorOnFocus(textInputLayout)
            it.addTextChangedListener(ClearErrorOnTextChange(textInputLayout))
        }
    }

    /**
     * The toolbar belongs to the activity, so this fragment reapplies the back arrow, clears the
     * logo and shows the navigation bar on every resume.
     */
    override fun onResume() {
        super.onResume()
        activity?.let { activity ->
            val toolbar: Toolbar= activity.findViewById(R.id.mainToolbar)
            toolbar.navigationIcon= ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back)
            toolbar.logo= null
            (activity as MainActivity).isNavigationBarVisible(true)
        }
    }

    /**
     * The add button stays disabled while the ticket is checked. It is re-enabled on an invalid
     * form, on a duplicate ticket, in onValidatedTicket, or by defaultErrorListener.
     */
    private fun onAddTicketListener(){
        clearFocus()
        val addBtn: ExtendedFloatingActionButton= requireView().findViewById(R.id.actionAddTicket)
        addBtn.isEnabled= false

        if (!validateForm()) {
            addBtn.isEnabled= true
            return
        }

        val ticketFolio= requireView().findViewById<TextInputEditText>(R.id.addTicketFolio).text.toString()
        val ticketAmount= requireView().findViewById<TextInputEditText>(R.id.addTicketAmount).text.toString()
        validateTicketRequest(ticketFolio, ticketAmount)
    }

    /**
     * Does nothing at all if no context is attached. The amount is trimmed and parsed, and
     * unparseable text becomes 0.0 without an error: " 12.5 " gives 12.5, while "12,50" gives 0.0
     * and the ticket is still sent.
     */
    private fun validateTicketRequest(folio: String, amount: String) {
        context?.let {
            val business= requireArguments()[StringConstants.BUSINESS] as Business
            var amountDouble= 0.0
            try {
                amountDouble= amount.trim().toDouble()
            } catch (e: NumberFormatException){}

            val newTicket= Ticket(folio, amountDouble)
            // Whether a ticket counts as a duplicate depends on how Ticket defines equals. When it
            // is one, the error is shown on the folio field and no request is made.
            if (adapter.dataAdapter.contains(newTicket)){
                val tilTicketFolio= requireView().findViewById<TextInputLayout>(R.id.tilTicketFolio)
                tilTicketFolio.error= getString(R.string.error_message_duplicate_ticket, newTicket.Referencia)

                requireView().findViewById<ExtendedFloatingActionButton>(R.id.actionAddTicket).isEnabled= true
                requireView().findViewById<TextInputEditText>(R.id.addTicketFolio).requestFocus()
                return
            }

            // Kept in alertDialog so the result handler or the error listener can dismiss it.
            alertDialog= LoadingDialogBuilder(it, R.string.dialog_validating_ticket).show()
            // The business id comes from the fragment arguments, and the amount is narrowed from
            // Double to Float for the request.
            ManagerInvoicesController.getInstance().validateTicket(
                it,
                TicketBean(
                    business.id,
                    newTicket.Referencia,
                    newTicket.Total.toFloat()
                ),
                TicketValidatedListener(newTicket, this),
                defaultErrorListener()
            )
        }
    }

    /**
     * The && short-circuits, so when the folio is invalid the amount field is not checked and
     * shows no error of its own.
     */
    private fun validateForm(): Boolean =
        ValidateFormUtil.getInstance().run {
            isValidText(requireView().findViewById<TextInputLayout>(R.id.tilTicketFolio)) &&
            isValidText(requireView().findViewById<TextInputLayout>(R.id.tilTicketAmount))
        }

    /**
     * Internal, not private, so it can be called from outside the class with the ticket and the
     * server's answer. Only OK adds the ticket. DUPLICATE, NOT_FOUND and INVALID_STORE show the
     * server message and log an "error_ticket" analytics event with the folio. Any other code
     * shows nothing, but every path re-enables the add button and dismisses the loading dialog.
     */
    internal fun onValidatedTicket(newTicket: Ticket, response: ValidationResponse){
        when(response.codigo){
            ValidationResponse.OK-> addTicket(newTicket)
            ValidationResponse.DUPLICATE, ValidationResponse.NOT_FOUND, ValidationResponse.INVALID_STORE-> {
                context?.let {
                    AlertDialog.Builder(it)
                        .setMessage(response.mensaje)
                        .setPositiveButton(R.string.close, null)
                        .show()
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, newTicket.Referencia)
                    bundle.putString(FirebaseAnalytics.Param.CONTENT, response.mensaje)
                    FirebaseAnalytics.getInstance(it).logEvent("error_ticket", bundle)
                }
            }
        }

        requireView().findViewById<ExtendedFloatingActionButton>(R.id.actionAddTicket).isEnabled= true
        alertDialog?.dismiss()
    }

    private fun addTicket(newTicket: Ticket) {
        // addFirst puts the newest ticket at the top of the list.
        adapter.dataAdapter.addFirst(newTicket)
        adapter.notifyDataSetChanged()

        // Empties the folio field and moves focus back to it for the next entry. The amount field
        // is emptied after that.
        requireView().findViewById<TextInputEditText>(R.id.addTicketFolio).setText("")
        requireView().findViewById<TextInputEditText>(R.id.addTicketFolio).requestFocus()
        requireView().findViewById<TextInputEditText>(R.id.addTicketAmount).setText("")
    }

    private fun swipeToDeleteCallBack(context: Context): SwipeToDeleteCallback =
        object : SwipeToDeleteCallback(context){
            // Removes the ticket at the swiped position and shows a snackbar naming it, whose undo
            // action puts it back at the same index.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position= viewHolder.adapterPosition
                val removed= adapter.dataAdapter.removeAt(position)
                adapter.notifyItemRemoved(position)

                view?.let {
                    val snack= Snackbar.make(it, getString(R.string.message_deleted_ticket, removed), Snackbar.LENGTH_LONG)
                        .setAction(R.string.undo, onSnackBarClickListener(position, removed))
                    snack.show()
                }
            }

        }

    /**
     * Reinserts the deleted ticket at the index it was removed from, as captured when the swipe
     * happened.
     */
    private fun onSnackBarClickListener(position: Int, deletedTicket: Ticket): View.OnClickListener =
        View.OnClickListener {
            adapter.dataAdapter.add(position, deletedTicket)
            adapter.notifyItemInserted(position)
        }


    /**
     * The generate button is disabled until onInvoiceGenerated or defaultErrorListener runs. An
     * empty list only shows a toast. uriFiles is cleared so the share action carries only this
     * invoice's files.
     */
    private fun onActionGenerateInvoice() {
        val generateBtn = requireView().findViewById<Button>(R.id.actionGenerateInvoice)
        generateBtn.isEnabled= false
        clearFocus()
        if (adapter.dataAdapter.isEmpty()){
            Toast.makeText(context, R.string.error_invoice_empty_ticket_list, Toast.LENGTH_SHORT).show()
            requireView().findViewById<Button>(R.id.actionGenerateInvoice).isEnabled= true
            return
        }
        uriFiles.clear()
        context?.let {
            alertDialog= LoadingDialogBuilder(it, R.string.dialog_generating_invoice).show()
            ManagerInvoicesController.getInstance().requestInvoice(
                it,
                createInvoiceBean(it),
                Response.Listener { response -> onInvoiceGenerated(response) },
                defaultErrorListener()
            )
        }
    }

    /**
     * Reads the billing profile, way to pay and business from the fragment arguments. A missing
     * argument makes the non-null cast throw. adapter.dataAdapter is passed as the invoice's
     * ticket list.
     */
    private fun createInvoiceBean(context: Context): InvoiceBean =
        requireArguments().run {
            val billingProfile= get(StringConstants.BILLING_PROFILE) as BillingProfile
            val wayToPay= get(StringConstants.WAY_TO_PAY) as WayToPay
            val business= get(StringConstants.BUSINESS) as Business
            InvoiceBean(
                Invoice(
                    business.id,
                    billingProfile.name,
                    billingProfile.key,
                    wayToPay.key,
                    billingProfile.paymentMethodKey,
                    billingProfile.cfdiKey,
                    billingProfile.email,
                    PreferenceManager(context).userIdAPIInvoices
                ),
                adapter.dataAdapter
            )
        }

    /**
     * Any code other than OK, including a null response, dismisses the dialog and shows resultado
     * with ".\n" collapsed to ".": "A.\nB." becomes "A.B.", and a null response shows "null". On
     * OK the dialog stays open until onProcessDone.
     */
    private fun onInvoiceGenerated(response: ValidationResponse?){
        requireView().findViewById<Button>(R.id.actionGenerateInvoice).isEnabled= true
        if (response?.codigo != ValidationResponse.OK){
            alertDialog?.dismiss()
            context?.let {
                AlertDialog.Builder(it)
                    .setMessage(response?.resultado.toString().replace(".\n", "."))
                    .setPositiveButton(R.string.close, null)
                    .show()
            }
        }else{
            postInvoiceGenerated(response!!)
        }
    }

    private fun postInvoiceGenerated(response: ValidationResponse){
        activity?.let { activity ->
            try {
                // resultado is treated as a collection of maps. Each entry with a FACTURA_LINK
                // starts a PDF download, and entries without one are skipped. The link is read as
                // a Double and turned into a Long, so 1234.0 becomes 1234. A cast failure is
                // logged and stops the loop over the remaining entries.
                val list= response.resultado as Collection<*>
                list.forEach {
                    val data= it as Map<*, *>
                    val facturaLink= data[StringConstants.FACTURA_LINK]
                    if (facturaLink != null){
                        ManagerInvoicesController.getInstance().downloadInvoice(
                            activity,
                            (facturaLink as Double).toLong(),
                            PATH_REQUEST.DOWNLOAD_INVOICE,
                            InvoicePdfDownloadedListener(
                                facturaLink.toLong(),
                                this
                            ),
                            onFailedDownload()
                        )
                    }
                }
            } catch (e:ClassCastException){
                Log.e(javaClass.simpleName, e.message, e)
            }
        }
    }

    /**
     * This listener only shows a toast; it neither dismisses the loading dialog nor re-enables any
     * button.
     */
    private fun onFailedDownload(): Response.ErrorListener =
        Response.ErrorListener {
            Toast.makeText(context, R.string.error_downloading_data, Toast.LENGTH_LONG).show()
        }

    /**
     * Internal so it can be called from outside the class with the PDF response. It saves the PDF,
     * records its Uri, opens it, and then requests the XML for the same link, so the two files are
     * always fetched in that order.
     */
    internal fun onDownloadPDFComplete(data: NetworkResponse, facturaLink: Long){
        activity?.let {mActivity-> // Save PDF
            SaveFile(mActivity)
                .write(data)
                .also {
                    uriFiles.add(it.uri)
                    startActivity(it.openFileIntent())
                }

            // Download XML
            val billingProfile= requireArguments()[StringConstants.BILLING_PROFILE] as BillingProfile
            ManagerInvoicesController.getInstance().downloadInvoice(
                mActivity,
                facturaLink,
                PATH_REQUEST.DOWNLOAD_XML,
                InvoiceXmlDownloadedListener(
                    mActivity,
                    billingProfile,
                    this,
                    facturaLink
                ),
                onFailedDownload()
            )
        }
    }

    /**
     * Saves the XML, adds its Uri, and posts a notification whose id is the link truncated to Int,
     * so each invoice gets its own notification. Tapping it opens the XML, and its share action
     * carries uriFiles. It then saves the invoice record, which ends in onProcessDone.
     */
    internal fun onDownloadXML(activity: FragmentActivity, response: NetworkResponse, facturaLink: Long,
                             billingProfile: BillingProfile){
        val saveFile= SaveFile(activity).write(response)
        uriFiles.add(saveFile.uri)

        NotificationBuilder(activity).showNotification(
            facturaLink.toInt(),
            R.drawable.rco_logo_minimalist,
            R.drawable.ic_file_download,
            getString(R.string.invoice_download_title),
            getString(R.string.invoice_download_message),
            PendingIntent.getActivity(
                activity,
                0,
                saveFile.openFileIntent(),
                0
            ),
            shareInvoicesFiles()
        )
        ManagerInvoicesController.getInstance().saveInvoice(
            activity,
            populateSaveInvoiceBean(activity, billingProfile, facturaLink),
            Response.Listener { onProcessDone() },
            defaultErrorListener()
        )
    }

    /**
     * Builds a chooser around ACTION_SEND_MULTIPLE holding every Uri in uriFiles at the moment of
     * the call, with read permission granted to the receiver. With request code 0 and
     * FLAG_UPDATE_CURRENT, a matching existing pending intent is reused and its extras are
     * replaced.
     */
    private fun shareInvoicesFiles(): NotificationCompat.Action{
        val action= getString(R.string.prompt_share_invoice)
        val context= activity
        val intent= Intent().run {
            this.action= Intent.ACTION_SEND_MULTIPLE
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriFiles)
            type= "application/*"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val pIntent= PendingIntent.getActivity(
            context,
            0,
            Intent.createChooser(intent, getString(R.string.prompt_share)),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Action.Builder(
            R.drawable.ic_share,
            action,
            pIntent
        ).build()
    }

    /**
     * The facturaLink string fills two fields of the bean. The folio list and total are computed
     * from the current ticket list, which is still intact because onProcessDone clears it only
     * after this request succeeds.
     */
    private fun populateSaveInvoiceBean(context: Context, billingProfile: BillingProfile, facturaLink: Long): SaveInvoiceBean =
        SaveInvoiceBean(
            PreferenceManager(context).user.api_token,
            billingProfile.id,
            facturaLink.toString(),
            facturaLink.toString(),
            getTickets(),
            getInvoiceAmount()
        )

    /**
     * Prepends each folio, so the string is in reverse list order. For [A, B, C]: "A," then "B,A,"
     * then "C,B,A,", and the trailing comma is removed to give "C,B,A". An empty list gives an
     * empty string.
     */
    private fun getTickets(): String{
        var tickets= ""
        adapter.dataAdapter.forEach {
            tickets = it.Referencia.plus(",").plus(tickets)
        }
        return tickets.removeSuffix(",")
    }

    /**
     * Sum of every ticket's Total, e.g. 10.0 and 5.5 give 15.5. An empty list gives 0.0.
     */
    private fun getInvoiceAmount(): Double{
        var amount= 0.0
        adapter.dataAdapter.forEach {
            amount += it.Total
        }
        return amount
    }

    /**
     * Runs only after the invoice record is saved. It then empties the ticket list and closes the
     * loading dialog.
     */
    private fun onProcessDone(){
        Toast.makeText(activity, getString(R.string.invoice_download_message), Toast.LENGTH_LONG).show()

        adapter.dataAdapter.clear()
        adapter.notifyDataSetChanged()
        alertDialog?.dismiss()
    }

    /**
     * Shared by ticket validation, the invoice request and saveInvoice. A toast appears only when
     * there is no response or the status is 500, and the analytics event is logged only for a real
     * 500 response. Every error dismisses the dialog and re-enables both buttons.
     */
    private fun defaultErrorListener(): Response.ErrorListener =
        Response.ErrorListener { error ->
            Log.e(javaClass.simpleName, "ErrorListener || ErrorCode: ${error.networkResponse?.statusCode}", error)
            if (error.networkResponse == null || error.networkResponse.statusCode == 500 ) {
                Toast.makeText(context, R.string.request_error_no_connection, Toast.LENGTH_LONG).show()
                error.networkResponse?.let {
                    context?.let { context ->
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "defaultErrorListener")
                        bundle.putString(
                            FirebaseAnalytics.Param.CONTENT,
                            "${it.statusCode}| Facturacion"
                        )
                        FirebaseAnalytics.getInstance(context).logEvent("error_invoice", bundle)
                    }
                }
            }

            alertDialog?.dismiss()
            requireView().findViewById<ExtendedFloatingActionButton>(R.id.actionAddTicket).isEnabled= true
            requireView().findViewById<Button>(R.id.actionGenerateInvoice).isEnabled= true
        }

    /**
     * Passes startQRActivity and CAMERA_PERMISSION_CODE to CheckAppPermmisions. The same code is
     * matched in onRequestPermissionsResult.
     */
    private fun requestCameraPermissions() =
        CheckAppPermmisions.checkPermission(requireActivity(), this::startQRActivity, CheckAppPermmisions.CAMERA_PERMISSION_CODE, android.Manifest.permission.CAMERA)

    private fun startQRActivity(){
        // The scanner gets the business's QR type in the QR_TYPE extra.
        startActivity(
            Intent(requireActivity(), QRScannerActivity::class.java).putExtra(
                StringConstants.QR_TYPE,
                (requireArguments()[StringConstants.BUSINESS] as Business).getQRType()
            )
        )
    }

    /**
     * Proceeds if any result is granted. An empty result array counts as a denial and shows a
     * dialog that cannot be cancelled, whose only button asks for the permission again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when(requestCode){
            CheckAppPermmisions.CAMERA_PERMISSION_CODE -> {
                activity?.let { activity->
                    if (grantResults.contains(PackageManager.PERMISSION_GRANTED))
                        startQRActivity()
                    else
                        AlertDialog.Builder(activity).setMessage(R.string.message_camera_location_permission)
                            .setPositiveButton(R.string.grant_permission) { _, _ -> requestCameraPermissions() }
                            .setCancelable(false).show()
                }
            }
        }
    }

    /**
     * Unregisters the scanner receiver, calls RequestManager.cancelAll and hides the keyboard once
     * the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(broadcastReceiver)
        }
        RequestManager.cancelAll()
        (activity as MainActivity).hideKeyboard()
    }
}
