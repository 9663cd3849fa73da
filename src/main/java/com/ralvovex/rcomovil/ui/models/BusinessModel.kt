/*
 * Gives the UI a LiveData list of Business rows by fetching the business DAO from AppDatabase at
 * construction and returning its allLiveData.
 */
package com.ralvovex.rcomovil.ui.models

import android.app.Application
import androidx.lifecycle.LiveData
import com.ralvovex.rcomovil.database.AppDatabase
import com.ralvovex.rcomovil.database.daos.BusinessDao
import com.ralvovex.rcomovil.database.entities.Business

class BusinessModel(application: Application) : LiveDataModel<Business>(application) {

    private val businessDao: BusinessDao

    init {
        businessDao = AppDatabase.getAppDatabase(application).businessDao()
    }

    /**
     * Overrides LiveDataModel.getAll; callers observe the returned LiveData.
     */
    override fun getAll(): LiveData<List<Business>> {
        return businessDao.allLiveData
    }

}
