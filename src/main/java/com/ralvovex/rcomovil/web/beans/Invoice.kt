package com.ralvovex.rcomovil.web.beans

/**
 * Datos fiscales de la factura solicitada a la API de facturacion.
 */
class Invoice(
    val EmpresaLink: Int,
    val RazonSocial: String,
    val Rfc: String,
    val FormaPago: String,
    val MetodoPago: String,
    val UsoCfdi: String,
    val Email: String,
    val UsuarioLink: Int
)
