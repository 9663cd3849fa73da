/*
 * Contract for beans that carry a nullable, writable message text.
 */
package com.ralvovex.rcomovil.web.commons

interface DataBean{
    var message: String?
}
