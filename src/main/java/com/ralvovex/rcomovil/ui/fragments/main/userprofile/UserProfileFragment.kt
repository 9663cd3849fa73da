/*
 * Shows the user's profile: name, phone and email come from the User passed in the hosting
 * activity's intent, and a saved profile photo is loaded from PreferenceManager when one exists.
 * The add-image button opens a content picker, and onActivityResult decodes the chosen image,
 * stores it and shows it. The edit button passes the same User in a Bundle to
 * UserProfileEditFragment through MyFragmentManager. The options menu offers logout and the
 * privacy-policy page. Destroying the view cancels requests through RequestManager.
 */
package com.ralvovex.rcomovil.ui.fragments.main.userprofile

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.activities.MainActivity
import com.ralvovex.rcomovil.preferences.PreferenceManager
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.ui.fragments.MyFragmentManager
import com.ralvovex.rcomovil.web.beans.User
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.controllers.ManagerUserController
import de.hdodenhof.circleimageview.CircleImageView
import java.io.IOException

class UserProfileFragment : Fragment() {

    /**
     * Assigned in onViewCreated from the activity intent, before the edit button gets its
     * listener, so showEditUserView always finds it set.
     */
    private lateinit var user: User

    companion object {

        /**
         * Only init assigns this, and each call replaces it with a new fragment; reading it before
         * the first init call throws.
         */
        lateinit var instance: Fragment
            private set

        fun init(): Fragment {
            instance = UserProfileFragment()
            return instance
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.user_profile_fragment, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<FloatingActionButton>(R.id.fabAddImage).setOnClickListener {
            selectImage()
        }

        // The cast throws if the intent has no User under StringConstants.USER or holds another
        // type.
        activity?.let { fragmentActivity ->
            user = fragmentActivity.intent.getSerializableExtra(StringConstants.USER) as User
            requireView().findViewById<TextView>(R.id.lblProfileName).text = user.getFullName()
            requireView().findViewById<TextView>(R.id.lblProfilePhone).text = user.telefono.toString()
            requireView().findViewById<TextView>(R.id.lblProfileEmail).text = user.email

            // When nothing is stored, the layout's default image stays in profilePhoto.
            val imageBitmap: Bitmap? = PreferenceManager(fragmentActivity).imageProfile
            if (imageBitmap != null) {
                requireView().findViewById<CircleImageView>(R.id.profilePhoto).setImageBitmap(imageBitmap)
            }
        }

        requireView().findViewById<Button>(R.id.btnEditProfile).setOnClickListener {
            showEditUserView()
        }

    }

    /**
     * The cast means this fragment must be hosted by MainActivity, otherwise onResume throws
     * ClassCastException.
     */
    override fun onResume() {
        super.onResume()
        (activity as MainActivity).setToolbarTitle(R.string.title_user_profile_large)
    }

    private fun logout() {
        activity?.let { ManagerUserController.getInstance().logout(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.user_profile_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.menuLogout -> logout()
            R.id.menuPrivacy -> startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.url_privacy_policy))))
        }

        // Handled items still fall through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    private fun showEditUserView() {
        val bundle = Bundle()
        bundle.putSerializable(StringConstants.USER, user)
        MyFragmentManager.getInstance().replaceFragment(UserProfileEditFragment(), R.id.mainContainer, bundle)
    }

    private fun selectImage() {
        activity?.let {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            // If no app can handle an image GET_CONTENT request, nothing starts and the tap has no
            // effect.
            if (intent.resolveActivity(it.packageManager) != null) {
                startActivityForResult(intent, MainActivity.REQUEST_IMAGE_GET)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a result without data leaves the current photo as it is.
        if (requestCode == MainActivity.REQUEST_IMAGE_GET && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data
            if (uri != null) {
                activity?.let {
                    val bitmap = try {
                        // ImageDecoder exists only from API 28 (P), so older devices decode
                        // through MediaStore.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            val source = ImageDecoder.createSource(it.contentResolver, uri)
                            ImageDecoder.decodeBitmap(source)
                        } else {
                            MediaStore.Images.Media.getBitmap(it.contentResolver, uri)
                        }
                    } catch (e: IOException) {
                        Log.e(javaClass.simpleName, "Profile photo", e)
                        // A decode failure is only logged, and neither the stored nor the shown
                        // photo changes.
                        return@let
                    }

                    // Storing the bitmap lets onViewCreated show it the next time the view is
                    // built.
                    PreferenceManager(it).imageProfile = bitmap

                    requireView().findViewById<CircleImageView>(R.id.profilePhoto).setImageBitmap(bitmap)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels all requests queued in RequestManager once this view is gone.
        RequestManager.cancelAll()
    }
}
