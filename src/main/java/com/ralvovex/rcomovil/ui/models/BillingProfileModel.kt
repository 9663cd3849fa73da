/*
 * Exposes the stored billing profiles to the UI as LiveData, reading them through a DAO that is
 * obtained from AppDatabase when the model is built.
 */
package com.ralvovex.rcomovil.ui.models

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.ralvovex.rcomovil.database.AppDatabase
import com.ralvovex.rcomovil.database.daos.BillingProfileDAO
import com.ralvovex.rcomovil.database.entities.BillingProfile

/**
 * Extends AndroidViewModel directly rather than LiveDataModel, so it has no executor and getAll is
 * not an override.
 */
class BillingProfileModel(application: Application) : AndroidViewModel(application) {

    private val billingProfileDAO: BillingProfileDAO

    init {
        val roomDatabase = AppDatabase.getAppDatabase(application)
        billingProfileDAO = roomDatabase.billingProfileDAO()
    }

    fun getAll(): LiveData<List<BillingProfile>> = billingProfileDAO.allLiveData

}
