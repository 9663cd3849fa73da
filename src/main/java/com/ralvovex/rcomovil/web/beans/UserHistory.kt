/*
 * Records one device location entry. Every field is nullable, so replies with missing values still
 * fit, and the secondary constructors cover token-only and location-reporting uses.
 */
package com.ralvovex.rcomovil.web.beans

class UserHistory(val id : Int?, val api_token : String?, val user_id : Int?, val latitude: Double?, val longitude: Double?, val operative_system : String?, val device_id: String?, val created_at : String?, val updated_at : String?) {
    /**
     * Token-only form, where every other field is null.
     */
    constructor(api_token: String?) : this(null, api_token, null, null, null, null, null , null, null)
    /**
     * Location form, where id, user_id and both timestamps stay null.
     */
    constructor(api_token: String, latitude: Double, longitude: Double, operative_system: String, device_id: String?) : this(null, api_token, null, latitude, longitude, operative_system, device_id , null, null)

    override fun toString(): String {
        return "UserHistory(id=$id, api_token=$api_token, user_id=$user_id, latitude=$latitude, longitude=$longitude, operative_system=$operative_system, device_id=$device_id, created_at=$created_at, updated_at=$updated_at)"
    }
}
