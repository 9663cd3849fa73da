/*
 * Collects string constants in one object so other code can refer to them by name: media types and
 * HTTP header names, a Bearer authorization template, short key strings, a dialable phone value, a
 * privacy policy address, and intent names grouped under comments by feature.
 */
package com.ralvovex.rcomovil.tools

object StringConstants {
    const val APPLICATION_JSON = "application/json"
    const val APPLICATION_PDF = "application/pdf"
    const val APPLICATION_XML = "application/xml"
    const val AUTHORIZATION_HEADER = "Authorization"
    /**
     * Format template whose %s takes the token, so formatting it with "abc" yields "Bearer abc".
     */
    const val AUTHORIZATION_VALUE = "Bearer %s"
    const val HEADER_CONTENT_TYPE = "Content-Type"
    const val HEADER_CONTENT_DISPOSITION = "Content-Disposition"
  const val  PATH_DOWNLOADS = "PDF_XML"

    const val API_TOKEN = "token"

    const val USER = "user"

    const val FACTURA_LINK = "FacturaLink"
    const val INCIDENTS_KEY = "incidencias"
    const val LOGIN_USER_EMAIL = "email"
    const val LOGIN_PASS_WORD = "password"

    const val VEHICLE_PLATES = "plates"
    const val VEHICLE_MODEL = "model"
    const val VEHICLE_COLOR = "color"
    const val VEHICLE_BRAND = "brand"

    // For profile
    const val SAVE_USER_DATA = "saveUserData"
    const val BILLING_PROFILE = "billingProfile"
    const val WAY_TO_PAY = "wayToPay"
    const val QR_TYPE = "qrType"

    // For business
    const val BUSINESS = "business"
    const val BRANCHES_CATEGORIES = "categorias"

    // QR Scanner
    const val SCANNER_INTENT_FILTER = "QR_SCANNER"
    const val SCANNER_INTENT_DATA = "QR_DATA"
    const val SCANNER_TMP = "scanner_tmp"

    // Message Intent Service
    const val MESSAGE_INTENT_FILTER = "MESSAGE"
    const val MESSAGE_INTENT_DATA = "MESSAGE_DATA"
    const val RCO_REPORT_KEY = "mensajes_auxilio"

    /**
     * The value keeps its "tel:" scheme prefix.
     */
    const val EMERGENCY_CALL = "tel: 5550100000"

    // Road aid service
    const val ROAD_AID_INTENT_FILTER = "ROAD_AID_SERVICE"
    const val ROAD_AID_INTENT_DATA = "ROAD_AID_ID"
    const val ROAD_AID_SERVICE_NAME = "ROAD_AID_INTENT_SERVICE"

    // Logout intent
    const val LOGOUT_INTENT_FILTER = "LOGOUT"

    const val URL_PRIVACY_POLICY ="http://app-site.example/es/policy"
}
