/*
 * Base class for the Robolectric tests. Before each test it clears state left by the previous one,
 * grants runtime permissions and puts a GPS fix at IN_REGION_LAT/IN_REGION_LNG; after each test it
 * calls Host.closeApp. Its helpers act as other clients of the two servers over plain HTTP, start
 * the app already signed in, run a block with the servers unreachable, and drive screens by view
 * id. Setup launches nothing: each test calls signedIn or Host.launchApp itself.
 */
package com.ralvovex.rcomovil

import android.Manifest
import android.app.Activity
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.ralvovex.rcomovil.activities.MainActivity
import com.ralvovex.rcomovil.database.AppDatabase
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.web.beans.User
import host.Host
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** The device the tests run the app on: the stand-in backend, granted permissions and a location in the network's region. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * IN_REGION_LAT/LNG is the fix every test starts at; tests that need a position outside the
     * region call moveTo with other coordinates.
     */
    companion object {
        const val PASSWORD = "secreto1"
        const val IN_REGION_LAT = 20.74
        const val IN_REGION_LNG = -102.89
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    val backend get() = Host.backend

    @Before
    fun setUpDevice() {
        backend
        AppDatabase.destroyInstance()
        // each test is a fresh device, with its own data folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Granted before launch, so the app's checks for location, storage and camera pass without
        // a permission prompt.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA
        )
        moveTo(IN_REGION_LAT, IN_REGION_LNG)
    }

    @After
    fun closeApp() = Host.closeApp()

    /**
     * Enables the GPS provider and pushes a fix stamped with the current time through the shadow
     * LocationManager; tests call it again mid-test to move the device.
     */
    fun moveTo(latitude: Double, longitude: Double) {
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        })
    }

    /** Sends a request to the stand-in backend as another client would; answers the status and body. */
    fun call(method: String, url: String, body: Any? = null, token: String? = null): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // The token, when given, is sent as a Bearer Authorization header; without one the request
        // goes out unauthenticated.
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        // Only a non-null body is written, as Gson JSON; doOutput must be set before outputStream
        // is opened.
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
        }
        val status = connection.responseCode
        // HttpURLConnection throws from inputStream for a 4xx or 5xx status, so those bodies are
        // read from errorStream instead.
        val stream = if (status < 400) connection.inputStream else connection.errorStream
        return status to stream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** Registers a new user on both servers; answers the email. */
    fun newUser(): String {
        val email = "u${UUID.randomUUID().toString().take(8)}@correo.com"
        call("POST", "${backend.rcoUrl}/register", mapOf("nombres" to "Ana", "apellido_paterno" to "López",
            "apellido_materno" to "Ruiz", "email" to email, "telefono" to 3312345678L, "password" to PASSWORD))
        // The same email and PASSWORD go to the invoicing API, so both sign-ins the app performs
        // succeed for this user.
        call("POST", "${backend.invoicingUrl}/users", mapOf("Email" to email, "Nombre" to "Ana", "Password" to PASSWORD))
        return email
    }

    /** Starts the app with saved credentials: the splash signs in and opens the main screen. */
    fun signedIn(email: String = newUser()): MainActivity {
        // Credentials are saved before launch, so the splash finds them and signs in instead of
        // opening the sign-in screen.
        PreferenceManager(app).user = User().apply { this.email = email; password = PASSWORD }
        Host.launchApp()
        Host.settle { Host.current is MainActivity }
        Host.settle()
        return Host.current as MainActivity
    }

    /** Runs [block] with both servers out of reach, as when the device has no network. */
    fun offline(block: () -> Unit) {
        // Port 1 on the loopback address is used for all three base URLs, so every request fails
        // to connect.
        Host.pointAppAt("http://127.0.0.1:1/rco/api", "http://127.0.0.1:1/facturacion/api", "http://127.0.0.1:1/facturacion-beta/api")
        try {
            block()
        } finally {
            // Restored in finally, so a failing block still leaves the later steps and closeApp
            // talking to the working servers.
            Host.pointAppAt(backend.rcoUrl, backend.invoicingUrl, backend.invoicingBetaUrl)
        }
    }

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    fun dialogMessage(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Issues an invoice for [ticket] to the user, as another client of the invoicing API would. */
    fun invoiceFor(email: String, ticket: String, total: Double) {
        // Gson reads the login into a plain Map, so user.id comes back as a Double and is sent in
        // UsuarioLink that way.
        val login = Gson().fromJson(call("POST", "${backend.invoicingUrl}/logins", mapOf("Email" to email, "Password" to PASSWORD)).second, Map::class.java)
        val invoice = mapOf("EmpresaLink" to 1, "RazonSocial" to "ANA LOPEZ", "Rfc" to "LORA800101AB1", "FormaPago" to "01",
            "MetodoPago" to "PUE", "UsoCfdi" to "G03", "Email" to email, "UsuarioLink" to (login["user"] as Map<*, *>)["id"])
        call("POST", "${backend.invoicingUrl}/generafactura", mapOf("Factura" to invoice, "Tickets" to listOf(mapOf("Referencia" to ticket, "Total" to total))),
            login["token"] as String)
    }

    fun MainActivity.page(): Fragment? = supportFragmentManager.findFragmentById(R.id.mainContainer)

    fun MainActivity.open(item: Int): Fragment? {
        // Setting selectedItemId fires the navigation listener as a tap would; the fragment is
        // read only after settling.
        findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = item
        Host.settle()
        return page()
    }

    fun tokenOf(email: String) = backend.users.first { it["email"] == email }["api_token"] as String
}
