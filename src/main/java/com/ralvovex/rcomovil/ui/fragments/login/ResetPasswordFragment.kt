/*
 * Lets a user request a password reset by entering a registered email, which is validated and sent
 * through ManagerUserController. While the request runs, the button is disabled and blank and a
 * progress bar shows; replies restore it. Success replies, and error bodies that parse as a string
 * map, both go to onResetPasswordResponse. It sets a flag in PreferenceManager when "Codigo"
 * matches RESET_PASSWORD_OK and shows any "Mensaje" in a dialog.
 */
package com.ralvovex.rcomovil.ui.fragments.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.tools.ValidateFormUtil
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.controllers.ManagerUserController

class ResetPasswordFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.reset_password_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each time the view is created the field starts empty and focused.
        requireView().findViewById<TextInputEditText>(R.id.emailRegistered).setText(null)
        requireView().findViewById<TextInputEditText>(R.id.emailRegistered).requestFocus()

        requireView().findViewById<AppCompatButton>(R.id.btnResetPassword).setOnClickListener {
            val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            resetPassword()
        }
        // Regaining focus clears any validation error on the layout so the user can retype.
        requireView().findViewById<TextInputEditText>(R.id.emailRegistered).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                requireView().findViewById<TextInputLayout>(R.id.tilEmailRegistered).error = null
            }
        }
    }

    /**
     * Passing false with null text blanks the label and shows the progress bar; passing true hides
     * the bar again.
     */
    private fun enableButton(isEnable: Boolean, textButton: String?) {
        requireView().findViewById<AppCompatButton>(R.id.btnResetPassword).isEnabled = isEnable
        requireView().findViewById<AppCompatButton>(R.id.btnResetPassword).text = textButton
        requireView().findViewById<ProgressBar>(R.id.resetPasswordProgress).visibility = if (isEnable) View.GONE else View.VISIBLE
    }

    private fun resetPassword() {
        // Dropping focus here means a later tap back into the field triggers the listener that
        // clears the error validation may set.
        requireView().findViewById<TextInputEditText>(R.id.emailRegistered).clearFocus()
        // Validation marks its error on the layout; when it fails nothing is sent and the button
        // stays enabled.
        if (!ValidateFormUtil.getInstance().isEmailValid(requireView().findViewById<TextInputLayout>(R.id.tilEmailRegistered)))
            return

        enableButton(false, null)

        ManagerUserController.getInstance().resetPassword(context,
            requireView().findViewById<TextInputEditText>(R.id.emailRegistered).text.toString(),
                    Response.Listener { this.onResetPasswordResponse(it) },
                    Response.ErrorListener {
                            // The reply can arrive after the view is gone, so no widgets are
                            // touched then.
                            if (view == null) return@ErrorListener
                            enableButton(true, getString(R.string.prompt_recover_password))
                            // If the error body does not parse into a map, only the button is
                            // restored and no dialog appears.
                            GSONRequest.getDataError(it, object : TypeToken<Map<String, String>>() {})?.let { dataError ->
                                onResetPasswordResponse(dataError) }
                        })
    }

    private fun onResetPasswordResponse(response: Map<String, String>) {
        // The flag is written before the view check, so a matching code is still recorded while a
        // context exists even if the view is gone.
        if(response["Codigo"] == RESET_PASSWORD_OK) {
            context?.let {
                PreferenceManager(it).resetPassword = true }
        }
        if (view == null) return
        enableButton(true, getString(R.string.prompt_recover_password))
        response["Mensaje"]?.let { showMessage(it) }
    }

    private fun showMessage(message: String) {
        context?.let {
            // The OK button has an empty handler, so pressing it just closes the dialog.
            AlertDialog.Builder(it)
                .setMessage(message)
                .setTitle(R.string.prompt_recover_password)
                .setPositiveButton(R.string.ok) { _, _ ->}
                .show()
        }
    }

    companion object {
        private const val RESET_PASSWORD_OK = "000"
    }
}
