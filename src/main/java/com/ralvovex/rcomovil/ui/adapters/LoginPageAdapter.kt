/*
 * Supplies the three login-flow screens to a pager through PageAdapter, in fixed order: login at
 * position 0, registration at 1, password reset at 2.
 */
package com.ralvovex.rcomovil.ui.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.ralvovex.rcomovil.ui.fragments.login.LoginFragment
import com.ralvovex.rcomovil.ui.fragments.login.RegisterUserFragment
import com.ralvovex.rcomovil.ui.fragments.login.ResetPasswordFragment

class LoginPageAdapter(fragmentManager: FragmentManager):PageAdapter(fragmentManager) {
    override var fragments: List<Fragment> = listOf(
            LoginFragment(),
            RegisterUserFragment(),
            ResetPasswordFragment())
}
