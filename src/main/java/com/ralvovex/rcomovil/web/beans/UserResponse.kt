/*
 * Implements DataBean with a nullable message and an optional user.
 */
package com.ralvovex.rcomovil.web.beans

import com.ralvovex.rcomovil.web.commons.DataBean

class UserResponse() : DataBean {
    override var message: String? = null
    var usuario : User? = null

    override fun toString(): String {
        // Prints only the user's email, and yields the text null when usuario is null.
        return usuario?.email.toString()
    }
}
