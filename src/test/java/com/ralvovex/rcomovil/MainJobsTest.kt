/*
 * Exercises the main screen after sign-in: bottom navigation and the back-to-close toast, and
 * dashboard lists that lead to the map. It covers invoice history filtering with downloads and
 * sharing, SaveFile's file naming, and map filters and redraws. It also covers profile editing on
 * both servers and logout, session loss through a 401 or a logout broadcast, and push messages
 * filtered by region. tap scrolls a RecyclerView row into view and waits for it to be bound before
 * clicking.
 */
package com.ralvovex.rcomovil

import android.app.Activity
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Header
import com.android.volley.NetworkResponse
import com.google.firebase.messaging.RemoteMessage
import com.ralvovex.rcomovil.activities.LoginActivity
import com.ralvovex.rcomovil.activities.MainActivity
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.services.MessagingService
import com.ralvovex.rcomovil.tools.SaveFile
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.ui.fragments.main.dashboard.DashBoardFragment
import com.ralvovex.rcomovil.ui.fragments.main.dashboard.InvoiceHistoryFragment
import com.ralvovex.rcomovil.ui.fragments.main.invoices.ConfigDataInvoiceFragment
import com.ralvovex.rcomovil.ui.fragments.main.maps.MapsFragment
import com.ralvovex.rcomovil.ui.fragments.main.userprofile.UserProfileFragment
import com.ralvovex.rcomovil.web.beans.Accident
import com.ralvovex.rcomovil.web.beans.Branch
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class MainJobsTest : AppTest() {

    private fun MainActivity.title() = findViewById<Toolbar>(R.id.mainToolbar).title.toString()

    private fun RecyclerView.tap(position: Int) {
        scrollToPosition(position)
        Host.settle { findViewHolderForAdapterPosition(position) != null }
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun bottomBarShowsItsFourPagesAndBackAsksBeforeClosing() {
        val main = signedIn()
        assertTrue(main.open(R.id.navigation_invoice) is ConfigDataInvoiceFragment)
        assertEquals(app.getString(R.string.title_invoice), main.title())
        assertTrue(main.open(R.id.navigation_map) is MapsFragment)
        assertEquals(app.getString(R.string.title_map), main.title())
        assertTrue(main.open(R.id.navigation_user_profile) is UserProfileFragment)
        assertEquals(app.getString(R.string.title_user_profile_large), main.title())
        assertTrue(main.open(R.id.navigation_home) is DashBoardFragment)
        assertEquals(app.getString(R.string.app_name), main.title())

        // The first back on the home page only shows the close-app toast; a second back finishes
        // the activity.
        main.onBackPressed()
        assertEquals(app.getString(R.string.message_close_app), ShadowToast.getTextOfLatestToast())
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun dashboardShowsInvoiceCountIncidentsWithOpenRoadAidAndMessages() {
        val email = newUser()
        invoiceFor(email, "A1004", 85.0)
        val token = backend.users.first { it["email"] == email }["api_token"] as String
        // A road-aid request is posted as another client with the user's token before sign-in, so
        // the dashboard loads it with the rest.
        call("POST", "${backend.rcoUrl}/comando/auxiliovial", mapOf("api_token" to token, "latitud" to 20.7, "longitud" to -102.9, "tipo_asistencia" to 3))
        val main = signedIn(email)
        val dashboard = main.page()!!.requireView()
        val reports = dashboard.findViewById<View>(R.id.dashboardReports).findViewById<RecyclerView>(R.id.dashboardList)
        val ads = dashboard.findViewById<View>(R.id.dashboardAds).findViewById<RecyclerView>(R.id.dashboardList)
        // The reports and the ads lists share one layout, so each is found inside its own wrapper
        // view.
        Host.settle { reports.adapter!!.itemCount == 3 && ads.adapter!!.itemCount == 2 }
        // The invoice count shows 1 for the invoice issued above.
        assertEquals("1", dashboard.findViewById<android.widget.TextView>(R.id.invoicesQuantity).text.toString())

        // Tapping report row 1 opens the map centred on the accident with id 1.
        reports.tap(1)
        Host.settle { main.page() is MapsFragment && (main.page() as MapsFragment).googleMap.markers.isNotEmpty() }
        val map = (main.page() as MapsFragment).googleMap
        val accident = map.markers.map { it.tag as Accident }.first { it.id == 1 }
        assertEquals(accident.getLatLng(), map.cameraPosition!!.target)
    }

    @Test
    fun invoiceHistoryFiltersByDateAndSavesThePdfAndXmlOfATappedInvoice() {
        val email = newUser()
        invoiceFor(email, "A1005", 85.0)
        val main = signedIn(email)
        // The count loads asynchronously; tapping it opens the history, which must already list
        // the invoice.
        Host.settle { main.findViewById<android.widget.TextView>(R.id.invoicesQuantity).text.toString() == "1" }
        main.click(R.id.invoicesQuantity)
        Host.settle { main.page() is InvoiceHistoryFragment }
        val history = main.page() as InvoiceHistoryFragment
        val list = main.findViewById<RecyclerView>(R.id.invoiceHistoryList)
        assertEquals(1, list.adapter!!.itemCount)

        // DatePickerDialog months are zero-based, so 0 is January and 11 December, and the range
        // set is the whole of 2020.
        main.click(R.id.historyInitDate)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2020, 0, 1) }.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        main.click(R.id.historyEndDate)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2020, 11, 31) }.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the pickers' callbacks write the dates into the fields and the fragment
        // before filtering.
        shadowOf(Looper.getMainLooper()).idle()
        main.click(R.id.fabFilterHistory)
        // The invoice issued during the test falls outside that range, so the filtered list is
        // empty.
        Host.settle { list.adapter!!.itemCount == 0 }
        assertEquals("2020-12-31", main.findViewById<android.widget.TextView>(R.id.historyEndDate).text.toString())

        // The fragment's dates are set directly to a day before and after now (86 400 000 ms is
        // one day); the filter reads them at tap time.
        history.initDate = java.util.Date(System.currentTimeMillis() - 86_400_000L)
        history.endDate = java.util.Date(System.currentTimeMillis() + 86_400_000L)
        main.click(R.id.fabFilterHistory)
        Host.settle { list.adapter!!.itemCount == 1 }
        // Tapping the row downloads both files for that invoice's FACTURALINK.
        list.tap(0)
        val folder = MainActivity.getOutputDirectory(app, StringConstants.PATH_DOWNLOADS)
        val link = backend.invoices.last { it["EMAIL"] == email }["FACTURALINK"]
        Host.settle { File(folder, "RCO_$link.xml").exists() }
        // The PDF is read as ISO-8859-1 so each byte maps to one character and the %PDF header can
        // be compared.
        assertTrue(File(folder, "RCO_$link.pdf").readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        assertTrue(File(folder, "RCO_$link.xml").readText().contains("Rfc=\"LORA800101AB1\""))
        Host.settle { dialogMessage() == app.getString(R.string.invoice_download_message) }

        // a second download shares only its own two files
        ShadowDialog.getLatestDialog().dismiss()
        // A second tap downloads again and shows the same message dialog.
        list.tap(0)
        Host.settle { ShadowDialog.getLatestDialog()?.isShowing == true && dialogMessage() == app.getString(R.string.invoice_download_message) }
        // Clearing started activities makes the next one recorded the share started by the
        // negative button.
        shadowOf(app).clearNextStartedActivities()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(2, share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)

        // the file name comes from the header, with or without quotes
        SaveFile(main).write(NetworkResponse(200, "x".toByteArray(), false, 0, listOf(Header("Content-Disposition", "attachment; filename=\"RCO_9.pdf\""))))
        // A quoted filename in Content-Disposition is unquoted and used as the saved file's name.
        assertTrue(File(folder, "RCO_9.pdf").exists())
        // Without a filename parameter, write answers a result whose uri is null.
        assertEquals(null, SaveFile(main).write(NetworkResponse(200, "x".toByteArray(), false, 0, listOf(Header("Content-Disposition", "attachment")))).uri)
    }

    @Test
    fun mapDrawsTheBranchesOfAChosenCategoryAndTheAccidents() {
        val main = signedIn()
        val map = main.open(R.id.navigation_map) as MapsFragment
        val filters = main.findViewById<Toolbar>(R.id.mainToolbar).menu.findItem(R.id.maps_filter_menu).subMenu!!
        // Submenu item ids are the hashCode of the category name; the test waits for the item and
        // for the map's dialog to close.
        Host.settle { filters.findItem("Estación de Servicio".hashCode()) != null && map.alertDialog?.isShowing == false }
        filters.performIdentifierAction("Estación de Servicio".hashCode(), 0)
        Host.settle { map.googleMap.markers.isNotEmpty() }
        // Only the one branch of that category is drawn.
        assertEquals(listOf("Gasolinera Tepatitlán"), map.googleMap.markers.map { (it.tag as Branch).nombre })

        filters.performIdentifierAction(R.id.selectAccidents, 0)
        Host.settle { map.googleMap.markers.any { it.tag is Accident } }
        Host.settle()
        // Choosing accidents adds their markers, ids 1 and 2, and turns on the traffic layer.
        assertEquals(listOf(1, 2), map.googleMap.markers.mapNotNull { (it.tag as? Accident)?.id }.sorted())
        assertTrue(map.googleMap.isTrafficEnabled)

        // leaving the map and coming back draws each branch once
        main.open(R.id.navigation_home)
        main.open(R.id.navigation_map)
        // The submenu is looked up again after returning rather than reused.
        val again = main.findViewById<Toolbar>(R.id.mainToolbar).menu.findItem(R.id.maps_filter_menu).subMenu!!
        Host.settle { again.findItem("Estación de Servicio".hashCode()) != null && map.alertDialog?.isShowing == false }
        again.performIdentifierAction("Estación de Servicio".hashCode(), 0)
        Host.settle { map.googleMap.markers.any { it.tag is Branch } }
        Host.settle()
        // Choosing the category again must draw that branch once, not twice.
        assertEquals(listOf("Gasolinera Tepatitlán"), map.googleMap.markers.mapNotNull { (it.tag as? Branch)?.nombre })
    }

    @Test
    fun profileShowsTheUserAndEditingUpdatesBothServersAndLogoutReturnsToSignIn() {
        val email = newUser()
        val main = signedIn(email)
        main.open(R.id.navigation_user_profile)
        // The profile name is shown uppercased, with accents kept.
        assertEquals("ANA LÓPEZ RUIZ", main.findViewById<android.widget.TextView>(R.id.lblProfileName).text.toString())
        assertEquals(email, main.findViewById<android.widget.TextView>(R.id.lblProfileEmail).text.toString())
        assertEquals("3312345678", main.findViewById<android.widget.TextView>(R.id.lblProfilePhone).text.toString())

        (main.page() as UserProfileFragment).onActivityResult(0, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.filesDir, "sin-foto.jpg"))))
        // Edit mode is opened after a result pointing at a file that was never created has been
        // delivered.
        main.click(R.id.btnEditProfile)
        Host.settle()
        main.type(R.id.inputPhone, "3398765432")
        // Saving offline only shows the no-connection toast; the same edit is saved once the
        // servers are reachable again.
        offline {
            main.click(R.id.fabSavePassword)
            Host.settle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.request_error_no_connection) }
        }
        // Turning the switch on adds the new password to the same save.
        main.click(R.id.switchEditPassword)
        main.type(R.id.inputNewPassword, "nueva123")
        main.type(R.id.inputConfirmNewPassword, "nueva123")
        main.click(R.id.fabSavePassword)
        Host.settle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_user_success) }
        // The phone is stored as a number, and the new password reaches both servers and the saved
        // preferences.
        assertEquals(3398765432L, backend.users.first { it["email"] == email }["telefono"])
        assertEquals("nueva123", backend.users.first { it["email"] == email }["password"])
        assertEquals("nueva123", backend.invoiceUsers.first { it["Email"] == email }["Password"])
        assertEquals("nueva123", PreferenceManager(app).user.password)

        Host.settle { main.page() is UserProfileFragment }
        main.findViewById<Toolbar>(R.id.mainToolbar).menu.performIdentifierAction(R.id.menuLogout, 0)
        Host.settle { Host.current is LoginActivity }
        // Logout leaves the saved password empty.
        assertEquals("", PreferenceManager(app).user.password)
    }

    @Test
    fun theProfileNameLeavesOutAMissingMothersLastName() {
        val email = "sin${System.nanoTime()}@correo.com"
        // This user is registered without apellido_materno.
        call("POST", "${backend.rcoUrl}/register", mapOf("nombres" to "Ana", "apellido_paterno" to "López", "email" to email, "telefono" to 3312345678L, "password" to PASSWORD))
        call("POST", "${backend.invoicingUrl}/users", mapOf("Email" to email, "Nombre" to "Ana", "Password" to PASSWORD))
        signedIn(email).open(R.id.navigation_user_profile)
        // The name is then just the two given parts, uppercased, with nothing for the missing one.
        assertEquals("ANA LÓPEZ", Host.current!!.findViewById<android.widget.TextView>(R.id.lblProfileName).text.toString())
    }

    @Test
    fun anAnswerOf401AfterAnotherSignInShowsItsDialogAndSignsOut() {
        val email = newUser()
        val main = signedIn(email)
        // The user signs in again on the main server as another client after the app already holds
        // its token.
        call("POST", "${backend.rcoUrl}/login", mapOf("email" to email, "password" to PASSWORD))
        main.open(R.id.navigation_map)
        // Going to the map and back makes the dashboard send requests, which are expected to bring
        // the token alert.
        main.open(R.id.navigation_home)
        Host.settle { dialogMessage() == app.getString(R.string.error_request_token_alert_message) }
        // button1 is the dialog's positive button; pressing it ends on LoginActivity and finishes
        // main.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        Host.settle { Host.current is LoginActivity }
        assertTrue(main.isFinishing)
    }

    @Test
    fun theLogoutBroadcastShowsTheSessionConflictAndSignsOut() {
        val main = signedIn()
        // The broadcast must show a dialog whose message contains the active-session text before
        // signing out the same way.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(StringConstants.LOGOUT_INTENT_FILTER))
        Host.settle { ShadowDialog.getLatestDialog()?.isShowing == true && dialogMessage()?.contains("sesion activa") == true }
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        Host.settle { Host.current is LoginActivity }
        assertTrue(main.isFinishing)
    }

    @Test
    fun aPushMessageInsideTheRegionBecomesANotificationAndOneOutsideDoesNot() {
        signedIn()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The messaging service is built directly and fed messages; notification ids are the
        // hashCode of the message ids.
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage("Cierre de carril", "Carril izquierdo cerrado en el km 52", "m-1", emptyMap()))
        Host.settle { notifications.getNotification("m-1".hashCode()) != null }
        assertEquals("Cierre de carril", shadowOf(notifications.getNotification("m-1".hashCode())).contentTitle)
        // A message without a title is still notified.
        service.onMessageReceived(RemoteMessage(null, "Aviso sin titulo", "m-3", emptyMap()))
        Host.settle { notifications.getNotification("m-3".hashCode()) != null }

        // After moving the fix outside the region, a message produces no notification.
        moveTo(19.43, -99.13)
        service.onMessageReceived(RemoteMessage("Aviso", "Mensaje fuera de la red", "m-2", emptyMap()))
        Host.settle()
        assertEquals(null, notifications.getNotification("m-2".hashCode()))
    }
}
