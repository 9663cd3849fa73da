/*
 * Maps each named endpoint to its relative path, which toString returns. Paths with placeholders
 * are format templates to be filled with String.format, with the arguments given in placeholder
 * order.
 */
package com.ralvovex.rcomovil.web.commons

enum class PATH_REQUEST(private val path: String) {
    REGISTER_API_INVOICE("/users"),
    LOGIN_API_INVOICE("/logins"),
    RESET_PASSWORD("/resetPassword"),
    UPDATE_USER_INVOICE("/updateuser"),
    WAY_TO_PAY("/formadepago"),
    PAYMENT_METHOD("/metododepago"),
    CFDI("/usocfdi"),
    VALIDATE_TICKET("/validaticket"),
    GENERATE_INVOICE("/generafactura"),
    BUSINESS("/empresas"),
    DOWNLOAD_INVOICE("/descarga_pdf"),
    DOWNLOAD_XML("/descarga_xml"),
    SEARCH_INVOICE("/buscafacturas"),
    REGISTER("/register"),
    LOGIN("/login"),
    UPDATE_USER("/user/updateUserProfile"),
    NEW_BILLING_PROFILES("/user/profiles"),
    /**
     * Has a single %s slot; for example, String.format(toString(), "abc") yields
     * /user/profiles?api_token=abc.
     */
    GET_BILLING_PROFILES("/user/profiles?api_token=%s"),
    DELETE_BILLING_PROFILES("/user/profiles?api_token=%s&id=%s"),
    COMANDO_BRANCHES_TYPES("/comando/sucursales/tipos"),
    COMANDO_ACCIDENTS("/comando/incidencias?fecha_inicio=%s&fecha_final=%s"),
    COMANDO_MESSAGES("/comando/mensajes"),
    SAVE_INVOICE("/user/facturas"),
    GET_INVOICE("/user/facturas/?api_token=%s"),
    COMANDO_BRANCHES("/comando/sucursales"),
    COMANDO_GET_ROAD_AIDS("/comando/auxiliovial?api_token=%s&fecha_inicio=%s&fecha_final=%s&estatus=%s"),
    /**
     * The %d slot needs an integer id; passing a String throws IllegalFormatConversionException.
     */
    COMANDO_DELETE_ROAD_AIDS("/comando/auxiliovial?api_token=%s&id=%d"),
    COMANDO_NEW_ROAD_AID("/comando/auxiliovial"),
    GET_USER_HISTORY("/user/historial?api_token=%s"),
    SAVE_USER_HISTORY("/user/historial");

    /**
     * Replaces the enum default, which would return the constant name.
     */
    override fun toString() = this.path
}
