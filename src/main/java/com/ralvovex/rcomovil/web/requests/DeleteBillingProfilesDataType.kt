/*
 * Captures the Map<String, Any> type used to parse the reply to a billing-profile deletion.
 */
package com.ralvovex.rcomovil.web.requests

import com.google.gson.reflect.TypeToken

internal class DeleteBillingProfilesDataType : TypeToken<Map<String, Any>>()
