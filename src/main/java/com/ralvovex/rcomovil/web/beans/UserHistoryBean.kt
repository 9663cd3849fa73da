/*
 * Groups the reply shapes for history calls: one saved entry with a message, or a list of entries.
 */
package com.ralvovex.rcomovil.web.beans

class UserHistoryBean {
    class PostResponse(val message : String, val history : UserHistory) {
        override fun toString(): String {
            return "PostResponse(message='$message', \nhistory=$history)"
        }
    }

    class GetResponse(val history : List<UserHistory>) {
        override fun toString(): String {
            return "GetResponse(history=$history)"
        }
    }
}
