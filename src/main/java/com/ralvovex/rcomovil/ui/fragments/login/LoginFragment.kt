/*
 * Login form screen: it validates the email and password fields, then sends the login through
 * ManagerUserController with this fragment as both the success and error listener. A successful
 * response stores the user in PreferenceManager and opens MainActivity. Before saving, it clears
 * the stored data when a different email had been saved. Errors are turned into field errors or a
 * toast, based on the HTTP status. The host activity must implement
 * ViewPager.OnPageChangeListener, because the register and forgot-password buttons switch pages
 * through it. Pending requests are cancelled when the view is destroyed.
 */
package com.ralvovex.rcomovil.ui.fragments.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.activities.MainActivity
import com.ralvovex.rcomovil.database.repositories.CatalogInvoiceRepository
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.tools.ValidateFormUtil
import com.ralvovex.rcomovil.web.beans.User
import com.ralvovex.rcomovil.web.beans.UserResponse
import com.ralvovex.rcomovil.web.commons.GSONRequest
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.controllers.ManagerUserController
import kotlinx.android.synthetic.main.login_fragment.*
import java.io.Serializable

/**
 * Fragment con el formulario del login
 */
class LoginFragment : Fragment(), Response.Listener<UserResponse>,
    Response.ErrorListener {
    /**
     * Host activity cast to the page listener; it stays null until initView runs.
     */
    private var onPageChangeListener: ViewPager.OnPageChangeListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.login_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val version: TextView = view.findViewById(R.id.version)
        // The version shown is a fixed literal, formatted into the R.string.version template.
        version.text = getString(R.string.version, "1.6.6")
        // context!! throws if the fragment is not attached. The image loads asynchronously into
        // loginView, and a failed or cleared load leaves the current background unchanged.
        Glide.with(context!!)
            .load(R.drawable.fondo_splash)
            .into(object : CustomViewTarget<ConstraintLayout, Drawable>(loginView) {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    this.view.background = resource
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {}
                override fun onResourceCleared(placeholder: Drawable?) {}
            })
        // Called here because the synthetic view accessors used in initView need the inflated
        // view.
        initView()
    }

    /**
     * Inicializar los elementos de la vista
     */
    private fun initView() {
        password.editText?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, id: Int, event: KeyEvent?): Boolean {
                // IME_NULL is the id passed when Enter on a hardware keyboard triggers the action,
                // so both Done and Enter submit.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin()
                    return true
                }
                return false
            }
        })
        loginButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                attemptLogin()
            }
        })
        // Throws ClassCastException if the host activity does not implement
        // ViewPager.OnPageChangeListener.
        onPageChangeListener = activity as ViewPager.OnPageChangeListener
        loginRegisterButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Page index 1 is used by the register button and index 2 by the forgot-password
                // button; these must match the pages the host expects.
                onPageChangeListener?.onPageSelected(1)
            }
        })
        forgetMyPasswordButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onPageChangeListener?.onPageSelected(2)
            }
        })
    }

    /**
     * Validar formulario y llamar a la actividad principal o mostrar errores
     */
    private fun attemptLogin() {
        // Clears errors left from the previous attempt so only the current validation result is
        // shown.
        email.error = null
        password.error = null
        val activity: FragmentActivity? = activity
        // Validation only runs when the fragment is still attached to an activity.
        if (activity != null && isLoginValid()) {
            val inputMethodManager: InputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
            showProgress(true)
            // The button text is emptied while the request runs. onErrorResponse restores it, and
            // on success the activity finishes instead.
            loginButton.text = ""
            val emailText = email.editText?.text.toString()
            val passwordText = password.editText?.text.toString()
            // Set to true before the request. Only onResponse sets it back to false, after a user
            // has been saved.
            PreferenceManager(activity).resetPassword = true
            ManagerUserController.getInstance().login(
                activity,
                emailText,
                passwordText,
                this,
                this
            )
        }
    }

    // Llamada a metodos para validar datos
    private fun isLoginValid(): Boolean {
        // Password is checked first, and && short-circuits. So when the password is invalid, the
        // email is not validated and only the password error appears.
        return ValidateFormUtil.getInstance().isValidText(password) && ValidateFormUtil.getInstance()
            .isEmailValid(email)
    }

    /**
     * @param show: ¿Mostrar el progreso?
     */
    private fun showProgress(show: Boolean) {
        // The button is disabled while progress shows; the keyboard action still reaches
        // attemptLogin.
        loginButton.isEnabled = !show
        val shortAnimTime = (resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
        // Visibility is set right away and again when the alpha animation (to 1 or 0 over
        // shortAnimTime) ends.
        login_progress.visibility = if (show) View.VISIBLE else View.GONE
        login_progress.animate()
            .setDuration(shortAnimTime)
            .alpha((if (show) 1 else 0).toFloat())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    login_progress.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
    }

    /**
     * @param error: Error
     */
    override fun onErrorResponse(error: VolleyError?) {
        // Brings back the button that attemptLogin disabled and emptied.
        showProgress(false)
        loginButton.text = getString(R.string.action_sign_in)
        // Errors without a network response, such as a timeout or no connection, skip the status
        // handling and reach the log and toast below.
        if (error?.networkResponse != null) {
            when (error.networkResponse.statusCode) {
                // For example, a body of {"message":{"email":["taken"]}} shows "taken" on the
                // email field. A 400 without email messages falls out of the when block to the
                // generic log and toast.
                400 -> {
                    val messages: LinkedTreeMap<String, List<String>>? = getDataError(error)["message"]
                    if (messages != null) {
                        val emailList = messages["email"]
                        if (emailList != null) {
                            email.error = emailList[0]
                            email.requestFocus()
                            return
                        }
                    }
                }
                // Any 401 is shown as a wrong password, even though the email may also be the
                // cause.
                401 -> {
                    password.error = getString(R.string.error_incorrect_password)
                    password.requestFocus()
                    return
                }
                else -> {
                    Toast.makeText(
                        context,
                        getString(R.string.request_error_no_connection),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
            }
        }
        // Reached when there is no network response, or when a 400 carries no email message.
        Log.e("onErrorResponse", error.toString(), error)
        Toast.makeText(context, getString(R.string.request_error_no_connection), Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Parsear el error
     *
     * @param error: Error
     * @return mensaje de error
     */
    private fun getDataError(error: VolleyError?): LinkedTreeMap<String, LinkedTreeMap<String, List<String>>> {
        try {
            val response: NetworkResponse? = error?.networkResponse
            // Turns the raw response bytes into a string using the GSONRequest helper.
            val responseJson = GSONRequest.networkResponseToString(response)
            val gson = Gson()
            // Expects a map whose values are maps from field name to a list of messages. A body of
            // any other shape throws and is caught below.
            return gson.fromJson<LinkedTreeMap<String, LinkedTreeMap<String, List<String>>>>(
                responseJson,
                object : TypeToken<LinkedTreeMap<String, LinkedTreeMap<String, List<String>>>>() {}.type
            )
        } catch (e: Exception) {
            Log.e("Error", "Error al formatear JSON", e)
        }
        // An empty map makes the caller's "message" lookup return null, so it falls back to the
        // generic toast.
        return LinkedTreeMap<String, LinkedTreeMap<String, List<String>>>()
    }

    /**
     * @param response: Respuesta del servidor
     */
    override fun onResponse(response: UserResponse?) {
        val activity: FragmentActivity? = activity
        // A null response or null usuario leaves the form unchanged.
        if (activity != null && response != null) {
            val usuario: User? = response.usuario
            if (usuario != null) {
                val emailPreference = PreferenceManager(activity)
                    .user.email
                if (emailPreference != null && email.editText?.text.toString() != emailPreference && emailPreference.length > 0) {
                    Log.i(javaClass.simpleName, "Limpiando datos del usuario " + emailPreference)
                    PreferenceManager(activity).clearData()
                    CatalogInvoiceRepository(activity).clearInvoicesData()
                }
                val manager = PreferenceManager(activity)
                // The password typed into the field is attached to the user object before it is
                // persisted.
                usuario.password = password.editText?.text.toString()
                manager.user = usuario
                // Set only after the user has been stored, ending the state set by attemptLogin.
                PreferenceManager(activity).resetPassword = false
                showMainActivity(activity, usuario)
            }
        }
    }

    /**
     * @param context: Contexto
     * @param user: Usuario del servidor
     */
    private fun showMainActivity(context: Activity, user: User) {
        Toast.makeText(this.context, getString(R.string.message_welcome, user.email), Toast.LENGTH_LONG).show()
        // Handler() binds to the current thread's looper, so the activity start runs on a later
        // pass of the main loop, after the toast is queued.
        Handler().post(object : Runnable {
            override fun run() {
                startActivity(
                    Intent(context, MainActivity::class.java).putExtra(StringConstants.USER, user as Serializable)
                        .putExtra(StringConstants.SAVE_USER_DATA, true)
                )
                // Finishing the login activity removes it from the back stack under MainActivity.
                context.finish()
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels requests still in flight when the view goes away, because onResponse and
        // onErrorResponse access the views.
        RequestManager.cancelAll()
    }
}
