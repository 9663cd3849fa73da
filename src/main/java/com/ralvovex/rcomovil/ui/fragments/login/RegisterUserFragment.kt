/*
 * Drives a user registration form: it sets up helper-text behaviour on each input and checks every
 * field when the send button is pressed. If the fields pass, it builds a User from the inputs and
 * passes it to ManagerUserController, with this fragment as both the success and the error
 * listener. The send button is disabled when sending starts and re-enabled after failed
 * validation, an error response or a success response. On an HTTP 400, the first "email" message
 * from the JSON error body is shown on the email input. On success, a toast is shown and the
 * activity goes back.
 */
package com.ralvovex.rcomovil.ui.fragments.login

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.tools.ValidateFormUtil
import com.ralvovex.rcomovil.web.beans.User
import com.ralvovex.rcomovil.web.beans.UserResponse
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.controllers.ManagerUserController

class RegisterUserFragment: Fragment(), Response.ErrorListener, Response.Listener<UserResponse> {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.register_user_fragment, container, false)
    }

    /**
     * Assigned in onViewCreated by casting the host activity, so the activity must implement
     * ViewPager.OnPageChangeListener or that cast throws ClassCastException.
     */
    private var onPageChangeListener: ViewPager.OnPageChangeListener? = null
    private val validator = ValidateFormUtil.getInstance()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        onPageChangeListener = activity as ViewPager.OnPageChangeListener
    }

    private fun initView() {
        requireView().findViewById<Button>(R.id.sendRegisterButton).setOnClickListener {
            sendRegister()
        }
        // The mother's last name field gets an empty helper text because validateData never checks
        // it and populateUser fills in a value when it is blank.
        setOnFocusChange(requireView().findViewById(R.id.tilName), getString(R.string.helper_field_required))
        setOnFocusChange(requireView().findViewById(R.id.tilLastName), getString(R.string.helper_field_required))
        setOnFocusChange(requireView().findViewById(R.id.tilMotherLastName), "")
        setOnFocusChange(requireView().findViewById(R.id.tilEmail), getString(R.string.helper_field_required))
        setOnFocusChange(requireView().findViewById(R.id.tilPhone), getString(R.string.helper_field_required))
        setOnFocusChange(requireView().findViewById(R.id.tilPassword), getString(R.string.helper_field_required))
        setOnFocusChange(requireView().findViewById(R.id.tilConfirmNewPassword), getString(R.string.helper_field_required))
    }

    /**
     * Whenever the field gains focus, or its text is about to change, the helper text is set back
     * to the given value. A null layout, or a layout with no EditText, is left untouched.
     */
    private fun setOnFocusChange(textInputLayout: TextInputLayout?, helperText: String) {
        textInputLayout?.let { tilEditable ->
            tilEditable.editText?.let { editText ->
                editText.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        tilEditable.helperText = helperText
                    }
                }
                editText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        tilEditable.helperText = helperText
                    }
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // No es necesario usar el parámetro s en este caso específico.
                    }
                    override fun afterTextChanged(s: Editable?) {
                        // No hacemos nada aquí en esta implementación específica.
                    }
                })
            }
        }
    }

    private fun sendRegister() {
        // Disabled before validation and sending so repeated taps cannot start a second request
        // while one is pending.
        requireView().findViewById<Button>(R.id.sendRegisterButton).isEnabled = false
        hideKeyboard()
        if (validateData()) {
            context?.let {
                (it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view?.windowToken, 0)
                ManagerUserController.getInstance().registerNewUser(it, populateUser(), this , this)
            }
        } else {
            requireView().findViewById<Button>(R.id.sendRegisterButton).isEnabled = true
        }
    }

    private fun populateUser(): User {
        val name = requireView().findViewById<TextInputEditText>(R.id.inputName).text.toString()
        val lastName = requireView().findViewById<TextInputEditText>(R.id.inputLastName).text.toString()
        // An empty mother's last name is sent as "." instead of an empty string.
        val mothersLastName = if (requireView().findViewById<TextInputEditText>(R.id.inputMothersLastName).text.toString().isEmpty()) "." else requireView().findViewById<TextInputEditText>(R.id.inputMothersLastName).text.toString()
        val mail = requireView().findViewById<TextInputEditText>(R.id.inputEmail).text.toString()
        // This runs only after validateData returned true, so the phone text is expected to parse;
        // text that is not a valid Long would throw NumberFormatException here.
        val phone = requireView().findViewById<TextInputEditText>(R.id.inputPhone).text.toString().toLong()
        val password = requireView().findViewById<TextInputEditText>(R.id.inputPassword).text.toString()

        return User(name, lastName, mothersLastName, mail, phone, password)
    }

    private fun validateData(): Boolean {
        // The infix Boolean and does not short-circuit, so every validator is called even after an
        // earlier one returns false, and each field gets checked in one pass.
        return (validator.isValidText(requireView().findViewById<TextInputLayout>(R.id.tilName)) and
                validator.isValidText(requireView().findViewById<TextInputLayout>(R.id.tilLastName)) and
                validator.isValidPhone(requireView().findViewById<TextInputLayout>(R.id.tilPhone)))
                .and(validator.isEmailValid(requireView().findViewById<TextInputLayout>(R.id.tilEmail))) and
                validator.isValidText(requireView().findViewById<TextInputLayout>(R.id.tilPassword)) and
                validator.isValidText(requireView().findViewById<TextInputLayout>(R.id.tilConfirmNewPassword)) and
                validator.validatePasswords(requireView().findViewById<TextInputLayout>(R.id.tilPassword),
                        requireView().findViewById<TextInputLayout>(R.id.tilConfirmNewPassword), context)
    }

    override fun onErrorResponse(error: VolleyError?) {
        Log.e("RegisterUserFragment", "RequestError", error)
        // Errors with no network response, or with a status other than 400, are only logged before
        // the button is re-enabled.
        error?.networkResponse?.let {
            when (it.statusCode) {
                400 -> {
                    // Example: a body {"message":{"email":["already used"]}} yields a message map
                    // whose "email" list is ["already used"], so "already used" is set as the
                    // email input's error.
                    val dataError = getDataError(error)
                    (dataError["message"] as LinkedTreeMap<String, List<String>>?)?.let {
                        val errorBodyList = it["email"]
                        errorBodyList?.let { error ->
                            requireView().findViewById<TextInputEditText>(R.id.inputEmail).error = error[0]
                        }
                    }
                }
            }
        }
        requireView().findViewById<Button>(R.id.sendRegisterButton).isEnabled = true
    }

    /**
     * Any parse failure returns an empty map, so the "message" lookup in onErrorResponse gives
     * null and no field error is shown.
     */
    @Suppress("UNCHECKED_CAST")
    private fun getDataError(error: VolleyError?) : LinkedTreeMap<String, LinkedTreeMap<String, List<String>>> {
        return try {
            Gson().fromJson(GSONRequest.networkResponseToString(error?.networkResponse),
                    object : TypeToken<LinkedTreeMap<String, LinkedTreeMap<String, List<String>>>>() {}.type)
        } catch (e: Exception) {
            Log.e("Error", "Error al formatear JSON", e)
            LinkedTreeMap()
        }
    }

    override fun onResponse(response: UserResponse?) {
        Toast.makeText(context, R.string.message_success_register, Toast.LENGTH_LONG).show()
        requireView().findViewById<Button>(R.id.sendRegisterButton).isEnabled = true
        // Leaves the registration screen once the server accepts the new user.
        activity?.onBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending requests are cancelled through RequestManager when the view goes away, because
        // both response callbacks call requireView, which throws once the view is destroyed.
        RequestManager.cancelAll()
    }

    /**
     * Uses the activity's root view window token, so the keyboard is hidden whichever field holds
     * focus; nothing happens when the fragment has no activity.
     */
    private fun hideKeyboard() {
        activity?.let {activity ->
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(activity.window.decorView.rootView.windowToken, 0)
        }
    }
}
