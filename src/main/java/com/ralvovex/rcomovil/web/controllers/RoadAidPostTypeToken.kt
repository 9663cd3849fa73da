package com.ralvovex.rcomovil.web.controllers

import com.google.gson.reflect.TypeToken
import com.ralvovex.rcomovil.web.beans.RoadAidBean

/**
 * TypeToken para peticiones de registro a la API de RoadAid
 * Post Response
 */
internal class RoadAidPostTypeToken : TypeToken<RoadAidBean.PostResponse>()
