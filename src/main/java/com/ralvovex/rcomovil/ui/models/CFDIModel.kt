/*
 * Supplies Cfdi records to the UI as LiveData: construction resolves the CFDI DAO from
 * AppDatabase, and getAll hands back the DAO's allLiveData.
 */
package com.ralvovex.rcomovil.ui.models

import android.app.Application
import androidx.lifecycle.LiveData
import com.ralvovex.rcomovil.database.AppDatabase
import com.ralvovex.rcomovil.database.daos.CfdiDAO
import com.ralvovex.rcomovil.database.entities.Cfdi

class CFDIModel(application: Application) : LiveDataModel<Cfdi>(application) {

    private val cfdiDAO: CfdiDAO

    init {
        val roomDatabase = AppDatabase.getAppDatabase(application)
        cfdiDAO = roomDatabase.cfdiDAO()
    }

    /**
     * Delegates straight to the DAO, with no filtering or executor work.
     */
    override fun getAll(): LiveData<List<Cfdi>> {
        return cfdiDAO.allLiveData
    }


}
