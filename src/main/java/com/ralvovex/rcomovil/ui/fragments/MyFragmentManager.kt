/*
 * Keeps one shared wrapper around an Android FragmentManager and uses it to swap fragments into a
 * container view. init must run before getInstance, and each later init replaces the stored
 * wrapper. Each replaceFragment call sets the arguments, applies the enter and exit animations,
 * replaces the container's content and adds the step to the back stack under the fragment's simple
 * class name.
 */
package com.ralvovex.rcomovil.ui.fragments

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.ralvovex.rcomovil.R

/**
 * Administrador de fragmentos
 */
class MyFragmentManager private constructor(private val fragmentManager: FragmentManager) {

    /**
     * Remplazar fragmento en el contenedor
     *
     * @param fragment  --> Fragmento
     * @param container --> Contenedor de donde se pondrá el fragmento
     */
    fun replaceFragment(
        fragment: Fragment?,
        container: Int,
        args: Bundle? = Bundle(),
        animIn: Int = R.anim.fragment_fade_enter,
        animOut: Int = R.anim.fragment_fade_exit
    ) {
        // A null fragment is silently ignored.
        if (fragment != null) {
            Log.v("MyFragmentManager", "showing fragment: " + fragment.javaClass.simpleName)
            // This always overwrites existing arguments: the default is a new empty Bundle, and
            // null clears them.
            fragment.arguments = args
            val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
            // The commit still runs after the activity has saved its state, but this transaction
            // can then be lost on restore.
            fragmentTransaction
                .setCustomAnimations(animIn, animOut)
                .replace(container, fragment)
                .addToBackStack(fragment.javaClass.simpleName)
                .commitAllowingStateLoss()
        }
    }

    companion object {
        private lateinit var instance: MyFragmentManager

        private fun setInstance(instance: MyFragmentManager) {
            this.instance = instance
        }

        /**
         * Before init runs, reading the lateinit field throws
         * UninitializedPropertyAccessException.
         */
        fun getInstance(): MyFragmentManager {
            return this.instance
        }

        fun init(fragmentManager: FragmentManager) {
            this.setInstance(MyFragmentManager(fragmentManager))
        }
    }
}
