/*
 * Validates Material TextInputLayout fields: each check reads the field's EditText text, sets a
 * localized error on the layout when the text fails, and returns whether it passed. One shared
 * instance is created lazily through getInstance with double-checked locking, and it holds the
 * compiled regex patterns, so they are compiled once. isValidPhone builds on isValidText, and
 * areValidText runs isValidText over every input. These methods set errors but never clear them.
 */
package com.ralvovex.rcomovil.tools

import android.content.Context
import android.text.TextUtils
import com.google.android.material.textfield.TextInputLayout
import com.ralvovex.rcomovil.R
import java.util.regex.Pattern

class ValidateFormUtil private constructor() {
        private val emailAddresPattern: Pattern =
            Pattern.compile(
                    "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE
            )

        /**
         * No anchors, and it is used with find(), so a value passes if any one character is a
         * letter, digit, dot or whitespace: "#$a" passes, "#$" fails.
         */
        private val textPattern : Pattern =
                Pattern.compile("[A-Z0-9.\\s]",Pattern.CASE_INSENSITIVE)

        /**
         * Accepts 3 or 4 letters (including Ñ and &), six digits read as YYMMDD with month 01-12
         * and day 01-31 for any month, two letters or digits, then "A" or a digit, with an
         * optional space or hyphen between groups; "ABC 900131-AB1" matches.
         */
        private val rfcPattern : Pattern =
                Pattern.compile(
                        "^([A-Z\u00D1&]{3,4}) ?(?:- ?)?(\\d{2}(?:0[1-9]|1[0-2])(?:0[1-9]|[12]\\d|3["
                                + "01])) ?(?:- ?)?([A-Z\\d]{2})([A\\d])$",
                        Pattern.CASE_INSENSITIVE)

        companion object {
            // Volatile makes an instance written inside the lock visible to threads that read it
            // outside the lock.
            @Volatile
            private var INSTANCE: ValidateFormUtil? = null

            // Reads once without locking, then re-reads under the lock, so two racing threads
            // cannot both construct an instance.
            fun getInstance(): ValidateFormUtil {
                    var util = INSTANCE
                    if (util == null) {
                        synchronized(this) {
                            util = INSTANCE
                            if (util == null) {
                                util = ValidateFormUtil()
                                INSTANCE = util
                            }
                        }
                    }
                    return util!!
                }

                // Required exact character count for a phone value.
                private const val PHONE_LENGTH = 10
                // Length must be greater than this, so 4 characters is the shortest accepted
                // password.
                private const val PASSWORD_MIN_LENGTH = 3
        }

        /**
         * Validate TextLayoutField Name
         * @param name TextInputLayout
         * @return Boolean
         */
        fun isValidText(name: TextInputLayout?): Boolean {
            val editText = name?.editText
            // A null layout or missing EditText gives null text, which counts as empty; the method
            // returns false, and no error can be set.
            return if (TextUtils.isEmpty(editText?.text)) {
                name?.error = editText?.context?.getString(R.string.error_field_required)
                false
            } else if (!textPattern.matcher(editText?.text.toString()).find()){
                name?.error = editText?.context?.getString(R.string.error_field_wrong_text)
                false
            }else{
                true
            }
        }


        /**
         * Validate TextLayout Phone
         * @param phone TextInputLayout
         * @return Boolean
         */
        fun isValidPhone(phone: TextInputLayout?): Boolean {
            return if (isValidText(phone)) {
                // Reached only after isValidText passed, so the layout and its text are non-null;
                // every character counts, so "55 1234 567" (11 characters) fails.
                if (phone!!.editText!!.text!!.toString().length == PHONE_LENGTH) {
                    true
                } else {
                    phone.error = phone.editText?.context?.getString(R.string.error_phone_min_length)
                    false
                }
            } else {
                false
            }
        }

    /**
     * Check rfc.
     * @param rfc the rfc
     * @return true, if successful
     */
    fun isValidateRFC(rfc: TextInputLayout?): Boolean {
        val strRFC = rfc?.editText?.text
        return if (TextUtils.isEmpty(strRFC)) {
            rfc?.error = rfc?.editText?.context?.getString(R.string.error_field_required)
            false
        } else if (!rfcPattern.matcher(strRFC.toString()).find()) {
            rfc?.error = rfc?.editText?.context?.getString(R.string.error_field_wrong_rfc)
            false
        } else true
    }


    /**
     * Does not stop at the first failure, so each invalid field gets its own error; an empty
     * collection returns true.
     */
    fun areValidText(inputs: Collection<TextInputLayout>): Boolean {
            var isValid = true
            for (name in inputs) {
                if (!isValidText(name)) {
                    isValid = false
                }
            }
            return isValid
        }

        fun isEmailValid(emailAddress: TextInputLayout?): Boolean {
            // A null layout or EditText turns into the string "null", which is not blank and fails
            // the pattern, so the result is false.
            return if (emailAddress?.editText?.text.toString().isBlank()) {
                emailAddress?.error = emailAddress?.context?.getString(R.string.error_field_required)
                false
            } else {
                if (emailAddresPattern.matcher(emailAddress?.editText?.text.toString()).find()) {
                    true
                } else {
                    emailAddress?.error = emailAddress?.context?.getString(R.string.error_invalid_email)
                    false
                }
            }
        }


        /**
         * Checks the mismatch first and puts both errors only on the first layout; the message
         * text comes from the caller's context, so a null context leaves the error text null.
         */
        fun validatePasswords(textPassword: TextInputLayout?, textConfirmPassword: TextInputLayout?, context: Context?): Boolean {
            val password: String = textPassword?.editText?.text.toString()
            val confirmPassword: String = textConfirmPassword?.editText?.text.toString()
            if (password != confirmPassword) {
                textPassword?.error =  context?.getString(R.string.error_passwords_dont_match)
                return false
            }
            return if (textPassword?.editText?.text.toString().length > PASSWORD_MIN_LENGTH) {
                true
            } else {
                textPassword?.error = context?.getString(R.string.error_passwords_min_length)
                return false
            }
        }
    }
