/*
 * Hosts the login, register and forgot-password pages in a view pager and reshapes the surrounding
 * layout as the user moves between them. onCreate initialises the request manager before inflating
 * the layout, then attaches the page adapter and toolbar, requests location and storage
 * permissions, and opens any "url" extra in a viewer. onPageSelected is the single path for page
 * changes: it jumps to the page, animates the constraint set and retitles the toolbar.
 * onBackPressed calls it to return to login, and onDestroy stops the request manager that onCreate
 * started.
 */
package com.ralvovex.rcomovil.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.viewpager.widget.ViewPager
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.tools.CheckAppPermmisions
import com.ralvovex.rcomovil.ui.adapters.CustomSwipePager
import com.ralvovex.rcomovil.ui.adapters.LoginPageAdapter
import com.ralvovex.rcomovil.web.commons.RequestManager
import kotlinx.android.synthetic.main.activity_login.*

/**
 * [AppCompatActivity] used to manage the user authentication inside the app.
 */
class LoginActivity : AppCompatActivity(),ViewPager.OnPageChangeListener {
    // Indices match the pager's page positions, with login at position 0.
    private companion object {
        const val INDEX_LOGIN = 0
        const val INDEX_REGISTER = 1
        const val INDEX_FORGOT_MY_PASSWORD = 2
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RequestManager.init(this)

        setContentView(R.layout.activity_login)

        Log.i("LoginActivity", "onCreate the login activity")

        loginViewPager.adapter = LoginPageAdapter(supportFragmentManager)

        setSupportActionBar(toolbarLogin)

        toolbarLogin.setNavigationOnClickListener {
            onBackPressed()
        }
        CheckAppPermmisions.checkPermission(this, {}, 0,android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Runs only when the intent carries a non-null string extra named "url"; otherwise nothing
        // is opened.
        intent?.extras?.getString("url")?.let {
            startActivity(Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)))
        }
    }

    override fun onBackPressed() {
        // Back from register (1) or forgot password (2) returns to page 0, and only the login page
        // lets the activity close.
        if(loginViewPager.currentItem == 0) {
            super.onBackPressed()
        } else {
            onPageSelected(0)
        }
    }

    fun updateConstraintSet(layoutId: Int) {
        // The transition must begin before applyTo so the constraint change is animated rather
        // than applied instantly.
        TransitionManager.beginDelayedTransition(contentLogin,AutoTransition().apply
        {
            duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        })

        ConstraintSet().apply {
            clone(this@LoginActivity,layoutId)
            applyTo(contentLogin)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        TODO("not implemented")
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        TODO("not implemented")
    }

    override fun onPageSelected(position: Int) {
        // Passing false skips the pager's own scroll, so only the constraint transition animates.
        loginViewPager.setCurrentItem(position,false)

        // For example, position 2 switches to the toolbar layout, while position 0 restores the
        // plain login layout.
        updateConstraintSet(if (position  == INDEX_LOGIN) R.layout.activity_login else R.layout.activity_login_toolbar)

        // The login page is not listed, so its toolbar title stays unchanged.
        when(position) {
            INDEX_REGISTER -> {
                toolbarLogin.setTitle(R.string.title_register)
            }
            INDEX_FORGOT_MY_PASSWORD -> {
                toolbarLogin.setTitle(R.string.action_forgot_password)
            }
        }


    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with RequestManager.init in onCreate.
        RequestManager.stop()
    }

}
