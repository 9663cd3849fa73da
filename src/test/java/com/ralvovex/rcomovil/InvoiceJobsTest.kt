/*
 * Drives the invoicing screens end to end against the backend. It covers billing profiles:
 * validation, saving, listing, a failed refresh, swipe-delete and undo. It covers tickets: the
 * local duplicate check, server refusals and QR entry. It covers invoice generation with its saved
 * files, server records and share notification. ticketScreen prepares each ticket test by creating
 * a profile through the API, signing in and walking to AddTicketFragment; addTicket only types and
 * taps, so callers settle on the result.
 */
package com.ralvovex.rcomovil

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.ralvovex.rcomovil.activities.MainActivity
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.tools.scanner.QRScannerActivity
import com.ralvovex.rcomovil.ui.fragments.main.invoices.billing_profiles.BillingProfilesFragment
import com.ralvovex.rcomovil.ui.fragments.main.invoices.billing_profiles.NewBillingProfileFragment
import com.ralvovex.rcomovil.ui.fragments.main.invoices.tickets.AddTicketFragment
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

class InvoiceJobsTest : AppTest() {

    private fun RecyclerView.count() = adapter!!.itemCount

    /** A user with one billing profile, signed in, on the ticket screen for the business at [business] in the list. */
    private fun ticketScreen(business: Int = 0): MainActivity {
        val email = newUser()
        call("POST", "${backend.rcoUrl}/user/profiles", mapOf("api_token" to tokenOf(email), "rfc" to "LORA800101AB1",
            "razon_social" to "ANA LOPEZ RUIZ", "email" to email, "metodo_de_pago" to "PUE", "cfdi" to "G03"))
        val main = signedIn(email)
        main.open(R.id.navigation_invoice)
        // Each of these spinners sits inside an included layout whose inner Spinner has the id
        // spinner, so the lookup goes through the wrapper.
        val spinners = listOf(R.id.spinnerBillingProfile, R.id.spinnerBusiness, R.id.spinnerWayToPay).map {
            main.findViewById<View>(it).findViewById<Spinner>(R.id.spinner)
        }
        // Waits until every spinner has at least one entry; selecting a business earlier could hit
        // an empty adapter.
        Host.settle { spinners.all { it.adapter?.count ?: 0 > 0 } }
        // Index 1 of the list is the business spinner; the business argument picks its position, 1
        // in the QR test.
        spinners[1].setSelection(business)
        Host.settle()
        main.click(R.id.invoiceNext)
        Host.settle { main.page() is AddTicketFragment }
        return main
    }

    private fun MainActivity.addTicket(folio: String, amount: String) {
        type(R.id.addTicketFolio, folio)
        type(R.id.addTicketAmount, amount)
        click(R.id.actionAddTicket)
    }

    @Test
    fun newBillingProfileIsSavedAndListedBadRfcRefusedSwipeDeletesAndUndoRestores() {
        val email = newUser()
        val main = signedIn(email)
        main.open(R.id.navigation_invoice)
        // a user takes longer than the app's 5 s fallback delivery to reach the form; an earlier list fetched for this
        // screen, if cancelled when the dashboard left, arrives then and would otherwise replace the profile saved below
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        main.findViewById<Toolbar>(R.id.mainToolbar).menu.performIdentifierAction(R.id.menuInvoicePerfil, 0)
        Host.settle { main.page() is BillingProfilesFragment }
        main.click(R.id.actionAddNewProfile)
        Host.settle { main.page() is NewBillingProfileFragment }
        val cfdi = main.findViewById<View>(R.id.spinnerCFDI).findViewById<Spinner>(R.id.spinner)
        Host.settle { cfdi.adapter?.count == 3 }

        main.type(R.id.inputRFC, "ABC123")
        main.type(R.id.inputBillingName, "Ana López Ruiz")
        main.click(R.id.actionSaveBillingProfile)
        // Checked right after the click without settling: the RFC format is refused on the device
        // before any request.
        assertEquals(app.getString(R.string.error_field_wrong_rfc), main.findViewById<TextInputLayout>(R.id.tilRFC).error)

        // A lowercase RFC passes and is stored uppercased, as the next assertions show; the toast
        // echoes the name in upper case.
        main.type(R.id.inputRFC, "lora800101ab1")
        main.click(R.id.actionSaveBillingProfile)
        Host.settle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.message_billing_profiel_saved, "ANA LÓPEZ RUIZ") }
        // single fails on zero or several matches, so exactly one profile exists for this email.
        val saved = backend.profiles.single { it["email"] == email }
        assertEquals(listOf("LORA800101AB1", "PUE", "G03"), listOf(saved["rfc"], saved["metodo_de_pago"], saved["cfdi"]))

        main.onBackPressed()
        Host.settle { main.page() is BillingProfilesFragment }
        val list = main.findViewById<RecyclerView>(R.id.billingProfilesList)
        Host.settle { list.count() == 1 && list.findViewHolderForAdapterPosition(0) != null }

        // a refresh that fails keeps the stored profiles
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(main.findViewById(R.id.refreshProfiles)) as SwipeRefreshLayout.OnRefreshListener
        // The refresh listener is taken from the private mListener field and called directly;
        // offline it must only show the no-connection toast.
        offline {
            refresh.onRefresh()
            Host.settle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.request_error_no_connection) }
        }
        Host.settle()
        assertEquals(1, list.count())
        // ItemTouchHelper attaches itself as an item decoration, so decoration 0 is the helper,
        // and its private mCallback is the swipe callback.
        val swipe = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(list.getItemDecorationAt(0)) as ItemTouchHelper.Callback
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        // Waits until the server has no profile for the email and the snackbar's undo action is on
        // screen; the row is gone locally too.
        Host.settle { backend.profiles.none { it["email"] == email } && main.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        assertEquals(0, list.count())
        main.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // Undo must both recreate the profile on the server and put the row back.
        Host.settle { backend.profiles.any { it["email"] == email } && list.count() == 1 }
    }

    @Test
    fun ticketsAreValidatedDuplicatesRefusedAndTheInvoiceIsGeneratedSavedAndRecorded() {
        val main = ticketScreen()
        val tickets = main.findViewById<RecyclerView>(R.id.ticketsList)
        main.addTicket("A1001", "85")
        Host.settle { tickets.count() == 1 }
        main.addTicket("A1001", "85")
        // The duplicate folio is refused at once with a field error, without settling.
        assertEquals(app.getString(R.string.error_message_duplicate_ticket, "A1001"), main.findViewById<TextInputLayout>(R.id.tilTicketFolio).error)
        main.addTicket("A1002", "120.5")
        Host.settle { tickets.count() == 2 }

        main.click(R.id.actionGenerateInvoice)
        Host.settle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.invoice_download_message) }
        val invoice = backend.invoices.last()
        // The invoice request lists the tickets newest first, while the saved record below keeps
        // the order they were added; 205.5 is 85 + 120.5.
        assertEquals("A1002,A1001", invoice["Tickets"])
        val record = backend.savedInvoices.last()
        assertEquals(listOf("A1001,A1002", 205.5, invoice["FACTURALINK"].toString()), listOf(record["ticket"], record["valor"], record["URLPDF"]))
        val folder = MainActivity.getOutputDirectory(app, StringConstants.PATH_DOWNLOADS)
        // Both files are named RCO_ plus the invoice's FACTURALINK in the downloads folder.
        assertTrue(File(folder, "RCO_${invoice["FACTURALINK"]}.pdf").exists() && File(folder, "RCO_${invoice["FACTURALINK"]}.xml").exists())
        assertEquals(0, tickets.count())

        // a second invoice on the same screen shares its own PDF and XML, typed for the apps that take them
        main.addTicket("A1006", "120.5")
        Host.settle { tickets.count() == 1 }
        main.click(R.id.actionGenerateInvoice)
        Host.settle { backend.invoices.last() !== invoice && tickets.count() == 0 }
        // The notification id is the invoice's FACTURALINK; its first action wraps a chooser whose
        // inner intent carries the files.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification((backend.invoices.last()["FACTURALINK"] as Number).toInt())
        val share = shadowOf(notification.actions[0].actionIntent).savedIntent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/*", share.type)
        // Two streams means only this invoice's PDF and XML, not the first invoice's.
        assertEquals(2, share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun aScannedQrFillsAndValidatesTheTicket() {
        // Business 1 is chosen because T5001 is accepted there, while
        // ticketCodesShowTheServersMessageAndAddNothing expects a refusal for it under business 0.
        val main = ticketScreen(business = 1)
        main.findViewById<TextInputLayout>(R.id.tilTicketFolio).findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        Host.settle { Host.current is QRScannerActivity }
        (Host.current as QRScannerActivity).handleResult(Result("T5001|45.0", null, null, BarcodeFormat.QR_CODE))
        // The scanned text is split at the bar, and the part before it appears as the row's folio.
        Host.settle { main.findViewById<RecyclerView>(R.id.ticketsList).count() == 1 }
        assertEquals("T5001", main.findViewById<android.widget.TextView>(R.id.ticketFolio).text.toString())
    }

    @Test
    fun ticketCodesShowTheServersMessageAndAddNothing() {
        val main = ticketScreen()
        val email = PreferenceManager(app).user.email!!
        // A1003 is invoiced beforehand through the API, so the server reports it as already
        // invoiced.
        invoiceFor(email, "A1003", 64.0)
        for ((folio, amount, message) in listOf(
            Triple("A1003", "64", "El ticket A1003 ya fue facturado"),
            Triple("Z9999", "10", "El ticket Z9999 no existe"),
            Triple("T5001", "45", "El ticket T5001 pertenece a otra empresa"))) {
            main.addTicket(folio, amount)
            // Each refusal shows the server's message in a dialog; the loop waits for it before
            // the next attempt.
            Host.settle { dialogMessage() == message }
        }
        assertEquals(0, main.findViewById<RecyclerView>(R.id.ticketsList).count())
    }
}
