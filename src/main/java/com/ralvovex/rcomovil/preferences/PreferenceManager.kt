/*
 * Stores the signed-in user's email, password and API token, a profile picture, two integers, an
 * invoice API token and a reset-password flag in one private SharedPreferences file. Each value is
 * exposed as a property whose getter and setter go straight to storage, so no value is cached
 * between calls. Setters queue a write with apply, and getters fall back to a default when a key
 * is absent or the read throws. The password and the picture are kept as Base64 text.
 */
package com.ralvovex.rcomovil.preferences

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.ralvovex.rcomovil.web.beans.User
import java.io.ByteArrayOutputStream

class PreferenceManager(private var context: Context) {

    companion object {
        private const val PREFERENCE_NAME = "RCO-Preferences"
        private const val EMAIL_KEY_PREFERENCE = "email"
        private const val PASSWORD_KEY_PREFERENCE = "password"
        private const val VEHICLE_HASH_PREFERENCE = "vehicleHash"
        private const val IMAGE_URI_PREFERENCE = "imageProfile"
        private const val API_KEY_PREFERENCE = "apiKey"
        private const val CATALOG_HASH_PREFERENCE = "catalogHash"
        private const val TOKEN_API_INVOICES_PREFERENCE = "tokenAPIInvoices"
        private const val USER_ID_API_INVOICES_PREFERENCE = "userID"
        private const val RESET_PASSWORD_PREFERENCE = "resetPassword"
    }

    /**
     * Each read builds a new User from storage, so changing a field on the returned object has no
     * effect until the whole User is assigned back.
     */
    var user = User()
        get() = readUser()
        set(value) { field = saveUser(value) }

    /**
     * Reads 0 until a value has been saved, so 0 also means "never stored".
     */
    var vehiclesHash: Int
        get() = readInt(VEHICLE_HASH_PREFERENCE)
        set(value) { saveInt(value, VEHICLE_HASH_PREFERENCE) }

    /**
     * A null assignment stores an empty string, which reads back as null because it decodes to no
     * image.
     */
    var imageProfile: Bitmap? = null
        get() = readImage()
        set(value) { field = saveImage(value) }

    /**
     * Gives an empty string when no token was ever saved and null only when the read throws, so
     * callers must treat both as "no token".
     */
    var tokenAPIInvoices: String?
        get() = readToken()
        set(value) { saveToken(value) }

    var userIdAPIInvoices: Int
        get() = readInt(USER_ID_API_INVOICES_PREFERENCE)
        set(value){ saveInt(value,USER_ID_API_INVOICES_PREFERENCE)}

    var resetPassword: Boolean
        get() = readResetPassword()
        set(value){ saveResetPassword(value)}



    private fun saveResetPassword(reset: Boolean){
        val settings: SharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        val edit = settings.edit()
        try {
            edit.putBoolean(RESET_PASSWORD_PREFERENCE, reset)
        }catch (e: RuntimeException){
            Log.e(PREFERENCE_NAME, "Error || " + USER_ID_API_INVOICES_PREFERENCE + " ||", e)
        }finally{
            // apply runs in finally so the editor is committed even when the put throws; apply
            // writes in the background, so a read right after the setter may still see the old
            // value.
            edit.apply()
        }
    }

    private fun readResetPassword(): Boolean{
        val settings: SharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        try{
            return settings.getBoolean(RESET_PASSWORD_PREFERENCE, false)
        }catch (e: Exception){
            Log.e(PREFERENCE_NAME,"Error ||" + e.message + "||")
            return false
        }
    }


    /**
     * Shared by vehiclesHash and userIdAPIInvoices; the key chosen by the caller keeps the two
     * values apart in the same file.
     */
    private fun saveInt(value: Int, preference: String){
        val settings: SharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        val edit = settings.edit()
        try {
            edit.putInt(preference, value)
        }catch (e: RuntimeException){
            Log.e(PREFERENCE_NAME, "Error || " + preference + " ||", e)
        }finally{
            edit.apply()
        }
    }

    private fun readInt(preference: String): Int{
        val settings: SharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        try{
            return settings.getInt(preference, 0)
        }catch (e: Exception){
            Log.e(PREFERENCE_NAME,"Error ||" + e.message + "||")
            return 0
        }
    }

    private fun saveToken(token: String?){
        val settings: SharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        val edit = settings.edit()
        try {
            edit.putString(TOKEN_API_INVOICES_PREFERENCE, token)
        }catch(e: RuntimeException) {
            Log.e(PREFERENCE_NAME, "Error || " + TOKEN_API_INVOICES_PREFERENCE + " ||", e)
        }finally{
            edit.apply()
        }
    }

    private fun readToken(): String?{
        val settings: SharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        try {
            // The empty-string default is what the getter returns for a missing token.
            return settings.getString(TOKEN_API_INVOICES_PREFERENCE, "")
        }catch(e: Exception) {
            Log.e(PREFERENCE_NAME, "Error ||" + e.message + "||")
        }
    return null
    }

    private fun saveUser(user: User): User{
        val settings: SharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        val edit = settings.edit()
        try {
            edit.putString(API_KEY_PREFERENCE, user.api_token)
            edit.putString(EMAIL_KEY_PREFERENCE, user.email)
            // The password is Base64-encoded before storing, and readUser decodes it with the same
            // flag.
            edit.putString(PASSWORD_KEY_PREFERENCE, Base64.encodeToString(user.password?.toByteArray(), Base64.DEFAULT))
        }catch(e: RuntimeException) {
            Log.e(PREFERENCE_NAME,"Error ||" + e.message + "||")
        }finally{
            edit.apply()
        }
        return user
    }

    private fun readUser(): User{
        val settings: SharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        try {
            val user= User()
            user.email = settings.getString(EMAIL_KEY_PREFERENCE, "")
            // With nothing stored, the empty default decodes to zero bytes, so the password comes
            // back as an empty string.
            user.password = String(Base64.decode(settings.getString(PASSWORD_KEY_PREFERENCE, ""), Base64.DEFAULT))
            // api_token is only overwritten when a string is actually returned, otherwise it keeps
            // the value a fresh User starts with.
            settings.getString(API_KEY_PREFERENCE, "")?.let {
                user.api_token = it
            }
            return user
        }catch(e: Exception) {
            Log.e(PREFERENCE_NAME,"Error ||" + e.message + "||")
        }
        // Any failure while decoding yields a fresh User instead of a partly filled one.
        return User()
    }

    private fun saveImage(bitmap: Bitmap?): Bitmap? {
        val settings: SharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        val edit = settings.edit()
        try {
            // bitMapToString always returns a string; for a null bitmap nothing is compressed and
            // the encoded result is empty.
            edit.putString(IMAGE_URI_PREFERENCE, bitMapToString(bitmap))
        }catch (e: RuntimeException){
            Log.e(PREFERENCE_NAME,"Error ||" + e.message + "||")
        }finally{
            edit.apply()
        }
    return bitmap
    }

    private fun readImage(): Bitmap?{
        val settings: SharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        try{
            // stringToBitMap returns null when the text is empty or not a decodable image, so a
            // missing picture reads as null.
            return stringToBitMap(settings.getString(IMAGE_URI_PREFERENCE, ""))
        }catch (e: java.lang.Exception){
            Log.e(PREFERENCE_NAME,"Error ||" + e.message + "||")
        }
        return null
    }

    private fun bitMapToString(bitmap: Bitmap?): String {
        val baos = ByteArrayOutputStream()
        // JPEG at quality 50 is lossy and has no alpha channel, so a picture read back differs
        // from the one saved and loses transparency.
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 50, baos)
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
    }

    private fun stringToBitMap(encodedString: String?): Bitmap? {
        return try {
            val encodeByte: ByteArray = Base64.decode(encodedString, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.size)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Overwrites the stored credentials with those of a default User, empties the picture and
     * clears the reset flag; vehiclesHash, the invoice token and the invoice user ID are left as
     * they are.
     */
    fun clearData(){
        this.user = User()
        this.imageProfile = null
        this.resetPassword= false
    }
}
