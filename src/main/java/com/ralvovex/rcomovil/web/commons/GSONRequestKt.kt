@file:JvmName("GSONRequestKt")

package com.ralvovex.rcomovil.web.commons

const val URL_FACTURACION = "http://203.0.113.10:9000/api"
const val URL_FACTURACION_BETA = "http://203.0.113.10:9001/api" //--Beta
const val URL_RCO = "http://rco-api.example/api"
