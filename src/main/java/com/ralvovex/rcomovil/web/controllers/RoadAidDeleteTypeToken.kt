package com.ralvovex.rcomovil.web.controllers

import com.google.gson.reflect.TypeToken

/**
 * TypeToken para peticiones de borrado a la API de RoadAid
 */
internal class RoadAidDeleteTypeToken : TypeToken<Map<String, Any>>()
