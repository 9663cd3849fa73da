/*
 * Covers the sign-in side of the app. The splash chooses sign-in or main by saved credentials. The
 * form stores both servers' users and tokens, and field errors show on their fields. Registration
 * reaches both servers or is refused locally. Password reset is checked, including leaving the
 * page early. Passwords stay out of the log, and a location report is sent after a fresh sign-in.
 * loginScreen and signInThroughTheForm launch the app and wait for the target activity.
 */
package com.ralvovex.rcomovil

import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.ralvovex.rcomovil.activities.LoginActivity
import com.ralvovex.rcomovil.activities.MainActivity
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.web.beans.User
import androidx.viewpager.widget.ViewPager
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class LoginJobsTest : AppTest() {

    /**
     * Launches without storing credentials first, so the splash is expected to end on
     * LoginActivity.
     */
    private fun loginScreen(): LoginActivity {
        Host.launchApp()
        Host.settle { Host.current is LoginActivity }
        Host.settle()
        return Host.current as LoginActivity
    }

    @Test
    fun splashWithoutSavedCredentialsOpensSignIn() {
        assertTrue(loginScreen().findViewById<TextInputLayout>(R.id.email).isShown)
    }

    @Test
    fun splashWithSavedCredentialsSignsInAndOpensMain() {
        val main = signedIn()
        assertTrue(main is MainActivity)
        // A non-empty api_token shows the splash's automatic sign-in reached the server.
        assertTrue(PreferenceManager(app).user.api_token.isNotEmpty())
    }

    private fun signInThroughTheForm(email: String) {
        val login = loginScreen()
        login.findViewById<TextInputLayout>(R.id.email).editText!!.setText(email)
        login.findViewById<TextInputLayout>(R.id.password).editText!!.setText(PASSWORD)
        login.click(R.id.loginButton)
        Host.settle { Host.current is MainActivity }
    }

    @Test
    fun signInStoresUserAndTokensAndOpensMain() {
        val email = newUser()
        signInThroughTheForm(email)
        val preferences = PreferenceManager(app)
        assertEquals(email, preferences.user.email)
        // Both tokens and the invoicing user id must match the servers' own records.
        assertEquals(backend.users.first { it["email"] == email }["api_token"], preferences.user.api_token)
        assertTrue(preferences.tokenAPIInvoices!!.isNotEmpty())
        assertEquals(backend.invoiceUsers.first { it["Email"] == email }["id"], preferences.userIdAPIInvoices)
    }

    @Test
    fun signInErrorsShowOnTheirFields() {
        val email = newUser()
        val login = loginScreen()
        val emailField = login.findViewById<TextInputLayout>(R.id.email)
        val passwordField = login.findViewById<TextInputLayout>(R.id.password)
        emailField.editText!!.setText("nadie@correo.com")
        passwordField.editText!!.setText(PASSWORD)
        login.click(R.id.loginButton)
        // Errors arrive asynchronously, so the test waits for the field's error before comparing.
        Host.settle { emailField.error != null }
        // The unknown-email text is the server's own message, while a wrong password shows the
        // app's string resource.
        assertEquals("El correo no está registrado", emailField.error)

        emailField.editText!!.setText(email)
        passwordField.editText!!.setText("otraClave")
        login.click(R.id.loginButton)
        Host.settle { passwordField.error != null }
        assertEquals(app.getString(R.string.error_incorrect_password), passwordField.error)
    }

    private fun fillRegistration(login: LoginActivity, name: String, email: String) {
        login.click(R.id.loginRegisterButton)
        login.type(R.id.inputName, name)
        login.type(R.id.inputLastName, "Pérez")
        login.type(R.id.inputEmail, email)
        login.type(R.id.inputPhone, "3311223344")
        login.type(R.id.inputPassword, PASSWORD)
        login.findViewById<TextInputLayout>(R.id.tilConfirmNewPassword).editText!!.setText(PASSWORD)
        login.click(R.id.sendRegisterButton)
    }

    @Test
    fun registrationCreatesTheUserOnBothServers() {
        // nanoTime makes the email unique to this run of the test.
        val email = "nuevo${System.nanoTime()}@correo.com"
        val login = loginScreen()
        fillRegistration(login, "Luis", email)
        Host.settle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.message_success_register) }
        assertEquals("Luis", backend.users.single { it["email"] == email }["nombres"])
        assertEquals("Pérez", backend.invoiceUsers.single { it["Email"] == email }["ApellidoPaterno"])
        // After a successful registration the pager is back on page 0.
        assertEquals(0, login.findViewById<ViewPager>(R.id.loginViewPager).currentItem)
    }

    @Test
    fun registrationRefusesAnEmptyNameBeforeAnyRequest() {
        val email = "vacio${System.nanoTime()}@correo.com"
        val login = loginScreen()
        fillRegistration(login, "", email)
        Host.settle()
        assertEquals(app.getString(R.string.error_field_required), login.findViewById<TextInputLayout>(R.id.tilName).error)
        // No user with that email exists, so the empty name stopped the flow before any request.
        assertTrue(backend.users.none { it["email"] == email })
    }

    @Test
    fun passwordResetShowsTheServersMessageAndMarksTheReset() {
        val email = newUser()
        val login = loginScreen()
        login.click(R.id.forgetMyPasswordButton)
        login.type(R.id.emailRegistered, email)
        login.click(R.id.btnResetPassword)
        Host.settle { dialogMessage() != null }
        // The dialog shows the server's text verbatim, and the resetPassword preference is set.
        assertEquals("Te enviamos un correo para restablecer tu contraseña", dialogMessage())
        assertTrue(PreferenceManager(app).resetPassword)
        assertTrue(email in backend.resetRequests)

        // leaving the page before the answer arrives
        ShadowDialog.getLatestDialog().dismiss()
        // A second reset is sent and the page is left at once; once the server has seen both
        // requests and the answer is processed, the pager must be on page 0.
        login.click(R.id.btnResetPassword)
        login.onBackPressed()
        Host.settle { backend.resetRequests.count { it == email } == 2 }
        Host.settle()
        assertEquals(0, login.findViewById<ViewPager>(R.id.loginViewPager).currentItem)
    }

    @Test
    fun noPasswordReachesTheLog() {
        // A previous user's password is saved before a different user signs in, so both the old
        // and the new password are checked against every log message.
        PreferenceManager(app).user = User().apply { email = newUser(); password = "anterior9" }
        val email = newUser()
        signInThroughTheForm(email)
        Host.settle()
        assertEquals(emptyList<String>(), ShadowLog.getLogs().map { it.msg.orEmpty() }.filter { it.contains(PASSWORD) || it.contains("anterior9") })
    }

    @Test
    fun aFreshSignInSendsTheLocationWithTheDeviceToken() {
        val email = newUser()
        signInThroughTheForm(email)
        val userId = backend.users.first { it["email"] == email }["id"]
        Host.settle { backend.history.any { it["user_id"] == userId } }
        val entry = backend.history.last { it["user_id"] == userId }
        // The history entry must carry the in-region fix, the android system name and the device's
        // Firebase instance token.
        assertEquals(listOf(IN_REGION_LAT, IN_REGION_LNG, "android", FirebaseInstanceId.getInstance().instanceId.result.token),
            listOf(entry["latitude"], entry["longitude"], entry["operative_system"], entry["device_id"]))
        // Signing in also sets the analytics user property notification_active to true.
        assertEquals("true", FirebaseAnalytics.getInstance(app).userProperties["notification_active"])
    }
}
