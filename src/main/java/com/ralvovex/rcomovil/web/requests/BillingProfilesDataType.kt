/*
 * Captures the generic BillingProfileResponse type so Gson can deserialize replies into it.
 */
package com.ralvovex.rcomovil.web.requests

import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.web.beans.BillingProfileResponse

internal class BillingProfilesDataType : TypeToken<BillingProfileResponse>()
