/*
 * Lets the user edit the phone number of a User passed in the fragment arguments and, optionally,
 * set a new password. onViewCreated sets up the toolbar, the switch that shows or hides the
 * password fields, the save button and the focus listeners, then fills in the phone field. On
 * save, onClickUpdateListener runs the form checks and updateUser sends the email, the optional
 * password and the optional phone to the controller. On success, the listener writes the phone
 * back into the argument User, stores the new password in preferences when the switch is on, and
 * navigates back.
 */
package com.ralvovex.rcomovil.ui.fragments.main.userprofile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.android.volley.Response
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.activities.MainActivity
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.tools.ValidateFormUtil
import com.ralvovex.rcomovil.web.beans.User
import com.ralvovex.rcomovil.web.beans.UserResponse
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.controllers.ManagerUserController

class UserProfileEditFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.user_profile_edit_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host must be MainActivity; any other activity fails this cast.
        activity?.let {
            (it as MainActivity).setToolbarTitle(R.string.title_user_profile_password)
            it.findViewById<Toolbar>(R.id.mainToolbar).navigationIcon = ContextCompat.getDrawable(it, R.drawable.ic_arrow_back)
            it.findViewById<Toolbar>(R.id.mainToolbar).logo = null
        }

        // The switch state is also read when saving and in the success listener, where it decides
        // whether the password is checked, sent and stored.
        requireView().findViewById<Switch>(R.id.switchEditPassword).setOnCheckedChangeListener { _, isChecked ->
            val group = requireView().findViewById<Group>(R.id.groupPassword)
            group.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        requireView().findViewById<FloatingActionButton>(R.id.fabSavePassword).setOnClickListener {
            onClickUpdateListener()
        }

        // All three fields share cleanError, so focusing any one of them clears the errors on all
        // three layouts.
        requireView().findViewById<TextInputEditText>(R.id.inputNewPassword).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            cleanError(hasFocus)
        }

        requireView().findViewById<TextInputEditText>(R.id.inputConfirmNewPassword).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            cleanError(hasFocus)
        }

        requireView().findViewById<TextInputEditText>(R.id.inputPhone).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            cleanError(hasFocus)
        }
        setDefaultsValues()
    }

    private fun setDefaultsValues() {
        // The User argument is required; if it is missing, the cast to a non-null User throws.
        val user = arguments?.getSerializable(StringConstants.USER) as User

        requireView().findViewById<TextInputEditText>(R.id.inputPhone).setText(user.telefono.toString())
        requireView().findViewById<TextInputEditText>(R.id.inputPhone).requestFocus()
    }

    private fun onClickUpdateListener() {
        val validateForm = ValidateFormUtil.getInstance()

        // Checks run in order and return at the first failure, so later fields are only checked
        // once the earlier ones pass.
        if (!validateForm.isValidPhone(requireView().findViewById(R.id.tilPhone))) return

        val switch = requireView().findViewById<Switch>(R.id.switchEditPassword)

        if (switch.isChecked) {

            if (!validateForm.isValidText(requireView().findViewById(R.id.tilNewPassword))) return

            if (!validateForm.isValidText(requireView().findViewById(R.id.tilConfirmPassword))) return

            // Runs only after both password fields have passed the non-empty text check.
            if (!validateForm.validatePasswords(requireView().findViewById(R.id.tilNewPassword),
                            requireView().findViewById(R.id.tilConfirmPassword), context)) {
                return
            }

            // Both branches end in updateUser; the switch only adds the password checks.
            updateUser()
        } else {
            updateUser()
        }
    }

    override fun onResume() {
        // Shows the navigation bar again each time this screen resumes.
        super.onResume()
        (activity as MainActivity).isNavigationBarVisible(true)
    }

    private fun updateUser() {
        val context = context
        // With no attached context, nothing is sent.
        if (context != null) {
            val user = arguments?.getSerializable(StringConstants.USER) as User
            val controllerInstance = ManagerUserController.getInstance()
            val correo = user.email.toString()

            // Example: stored password "abc", typed "abc", switch on; updatePassword returns
            // false, so null is sent.
            val password: String? =
                    if (updatePassword(context))
                        requireView().findViewById<TextInputEditText>(R.id.inputNewPassword).text.toString()
                    else null

            // Blank phone text is sent as null rather than as an empty string.
            val telefono: String? =
                    if (!requireView().findViewById<TextInputEditText>(R.id.inputPhone).text.toString().isNullOrBlank())
                        requireView().findViewById<TextInputEditText>(R.id.inputPhone).text.toString()
                    else null

            controllerInstance.updatePassword(context, correo, password, telefono, onUserUpdated(context), Response.ErrorListener {
                Toast.makeText(context, R.string.request_error_no_connection, Toast.LENGTH_SHORT).show()
            })
        }
    }

    /**
     * Compares against the password kept in PreferenceManager, not the one in the argument User.
     */
    private fun updatePassword(context: Context): Boolean {
        val preference = PreferenceManager(context)
        val user = preference.user

        //if isn't equals that means the user wants to change password
        return user.password != requireView().findViewById<TextInputEditText>(R.id.inputNewPassword).text.toString()
                && requireView().findViewById<Switch>(R.id.switchEditPassword).isChecked
    }

    private fun onUserUpdated(context: Context): Response.Listener<UserResponse> {
        return Response.Listener { response ->
            hideKeyboard()
            val preference = PreferenceManager(context)
            val user = preference.user

            (arguments?.getSerializable(StringConstants.USER) as User).let {
                // toLong relies on isValidPhone having accepted the text before the request was
                // sent.
                it.telefono = requireView().findViewById<TextInputEditText>(R.id.inputPhone).text.toString().toLong()

                // Reads the switch when the response arrives, so the stored password is rewritten
                // whenever the switch is on, even if no password was sent.
                if (requireView().findViewById<Switch>(R.id.switchEditPassword).isChecked) {
                    user.password = requireView().findViewById<TextInputEditText>(R.id.inputNewPassword).text.toString()
                    PreferenceManager(context).user = user
                }
            }

            Toast.makeText(context, R.string.update_user_success, Toast.LENGTH_SHORT).show()
            // Leaves this screen only after a successful update; errors keep the user here.
            activity?.onBackPressed()
        }
    }

    private fun hideKeyboard() {
        val activity = activity as MainActivity
        activity.hideKeyboard()
    }

    private fun cleanError(hasFocus: Boolean) {
        // Only gaining focus clears errors; losing focus leaves them shown.
        if (!hasFocus) return

        requireView().findViewById<TextInputLayout>(R.id.tilNewPassword).error = null
        requireView().findViewById<TextInputLayout>(R.id.tilConfirmPassword).error = null
        requireView().findViewById<TextInputLayout>(R.id.tilPhone).error = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        (activity as MainActivity).hideKeyboard()
        // Pending requests are cancelled when the view is torn down, because their listeners read
        // views through requireView.
        RequestManager.cancelAll()
    }
}
