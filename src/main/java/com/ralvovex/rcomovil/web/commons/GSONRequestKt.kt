@file:JvmName("GSONRequestKt")

package com.ralvovex.rcomovil.web.commons

val URL_FACTURACION: String get() = System.getProperty("rcomovil.url.facturacion", "http://203.0.113.10:9000/api")
val URL_FACTURACION_BETA: String get() = System.getProperty("rcomovil.url.facturacion.beta", "http://203.0.113.10:9001/api") //--Beta
val URL_RCO: String get() = System.getProperty("rcomovil.url.rco", "http://rco-api.example/api")
