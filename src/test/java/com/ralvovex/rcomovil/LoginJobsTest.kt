package com.ralvovex.rcomovil

import com.google.android.material.textfield.TextInputLayout
import com.ralvovex.rcomovil.activities.LoginActivity
import com.ralvovex.rcomovil.activities.MainActivity
import com.ralvovex.rcomovil.preferences.PreferenceManager
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginJobsTest : AppTest() {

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
        assertTrue(PreferenceManager(app).user.api_token.isNotEmpty())
    }

    @Test
    fun signInStoresUserAndTokensAndOpensMain() {
        val email = newUser()
        val login = loginScreen()
        login.findViewById<TextInputLayout>(R.id.email).editText!!.setText(email)
        login.findViewById<TextInputLayout>(R.id.password).editText!!.setText(PASSWORD)
        login.click(R.id.loginButton)
        Host.settle { Host.current is MainActivity }
        val preferences = PreferenceManager(app)
        assertEquals(email, preferences.user.email)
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
        emailField.editText!!.setText(email)
        passwordField.editText!!.setText("otraClave")
        login.click(R.id.loginButton)
        Host.settle { passwordField.error != null }
        assertEquals(app.getString(R.string.error_incorrect_password), passwordField.error)
    }
}
