package com.ralvovex.rcomovil.web.controllers

import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.web.beans.RoadAidBean

/**
 * TypeToken para peticiones GET a la API de RoadAid
 */
internal class RoadAidGetTypeToken : TypeToken<RoadAidBean.GetResponse>()
