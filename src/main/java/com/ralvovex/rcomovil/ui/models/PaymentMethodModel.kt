/*
 * Presents stored payment methods to the UI as LiveData, through a DAO looked up from AppDatabase
 * once in the initializer.
 */
package com.ralvovex.rcomovil.ui.models

import android.app.Application
import androidx.lifecycle.LiveData
import com.ralvovex.rcomovil.database.AppDatabase
import com.ralvovex.rcomovil.database.daos.PaymentMethodDAO
import com.ralvovex.rcomovil.database.entities.PaymentMethod

class PaymentMethodModel(application: Application) : LiveDataModel<PaymentMethod>(application) {

    private val paymentMethodDAO: PaymentMethodDAO

    init {
        paymentMethodDAO = AppDatabase.getAppDatabase(application).paymentMethodDAO()
    }

    /**
     * Returns the DAO's allLiveData unchanged, typed as LiveDataModel requires.
     */
    override fun getAll(): LiveData<List<PaymentMethod>> {
        return paymentMethodDAO.allLiveData
    }
}
