/*
 * Splash screen that animates into its second layout and then routes the user onward. If an email
 * and password are stored, it logs in through ManagerUserController, and the result arrives in
 * onResponse or onErrorResponse. A successful login opens MainActivity; every other path opens
 * LoginActivity. Either way, the launching intent's extras are forwarded and the splash finishes.
 * RequestManager is set up in onCreate and stopped in onDestroy.
 */
package com.ralvovex.rcomovil.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.android.volley.Response
import com.android.volley.VolleyError
import com.bumptech.glide.Glide
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.web.beans.UserResponse
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.controllers.ManagerUserController
import java.io.Serializable

class SplashActivity : AppCompatActivity(), Response.Listener<UserResponse>, Response.ErrorListener {

    /**
     * Stored password, kept so it can be put back on the user object that login returns, because
     * that object is what gets saved.
     */
    private var tmpPassword: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RequestManager.init(this)
        setContentView(R.layout.activity_splash)

        findViewById<TextView>(R.id.version).text =
                getString(R.string.version, "1.6.6")
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after onCreate has set the first layout, so the splash views exist when the
        // constraints of activity_splash_2 are applied.
        updateConstraintSet(R.layout.activity_splash_2)

        Glide.with(this)
            .load(R.drawable.logo_rco)
            .into(findViewById<ImageView>(R.id.logoRCO))

        with(PreferenceManager(this).user) {

            tmpPassword = password

            val emailNullOrEmpty = email.isNullOrEmpty()
            val passwordNullOrEmpty = password.isNullOrEmpty()
            // `or` evaluates both flags without short-circuiting. A missing email or a missing
            // password skips the network call and opens LoginActivity after the long animation
            // time.
            if (emailNullOrEmpty or passwordNullOrEmpty) {

                goToLoginActivity(resources.getInteger(android.R.integer.config_longAnimTime).toLong())

            } else {
                // The result comes back asynchronously to this activity's onResponse or
                // onErrorResponse.
                ManagerUserController.getInstance().login(
                    this@SplashActivity,
                    this.email.toString(),
                    this.password.toString(),
                    this@SplashActivity,
                    this@SplashActivity
                )

            }
        }
    }

    override fun onResponse(response: UserResponse?) {
        actionsOnLoginResponse(response)
    }

    private fun actionsOnLoginResponse(loginResponse: UserResponse?) {

        val userData = loginResponse?.usuario
        // A null response, or one with no usuario, counts as a failed login and opens
        // LoginActivity with no delay.
        if (userData == null) {

            goToLoginActivity(0)
        } else {

            // Restores the stored password on the returned user before saving it, so the next
            // launch can log in again from preferences.
            userData.password = tmpPassword
            PreferenceManager(this).user = userData
            // The launching intent's extras are added last, so the data the splash was started
            // with reaches MainActivity.
            startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra(StringConstants.USER, userData as Serializable)
                    .putExtra(StringConstants.SAVE_USER_DATA, false)
                    .putExtras(this.intent.extras ?: Bundle())
            )
            finish()
        }
    }

    override fun onErrorResponse(error: VolleyError?) {
        Log.e("SplashActivity", "onErrorResponse", error)
        goToLoginActivity(0)
    }

    /**
     * The Handler is bound to the calling thread's Looper. A delay of 0 runs the switch as soon as
     * the queue allows, and the launching intent's extras are forwarded.
     */
    private fun goToLoginActivity(milliseconds: Long) {
        Handler().postDelayed({
            startActivity(
                Intent(applicationContext, LoginActivity::class.java)
                    .putExtras(intent.extras ?: Bundle())
            )
            finish()
        }, milliseconds)
    }

    private fun updateConstraintSet(layout: Int) {
        // Copies the constraints from the given layout resource onto the splash root, then starts
        // an AutoTransition on that root lasting the medium animation time.
        ConstraintSet().run {
            clone(this@SplashActivity, layout)
            applyTo(findViewById(R.id.splash))
            with(findViewById<ConstraintLayout>(R.id.splash)) {

                TransitionManager.beginDelayedTransition(this,
                    AutoTransition()
                        .apply {
                            duration = resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
                        }
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with RequestManager.init in onCreate.
        RequestManager.stop()
    }

    override fun onResume() {
        super.onResume()
        // Logs the intent's "url" extra, or null when the intent has no extras.
        Log.v(
            this::class.java.simpleName,
            "Message Notification data: " + this.intent?.let {
                if (it.extras != null)
                    it.extras!!.get("url")
                else
                    null
            }
        )
    }
}
