/*
 * Provides WayToPay entries as LiveData for the UI; the initializer fetches the DAO from
 * AppDatabase, and getAll forwards its allLiveData.
 */
package com.ralvovex.rcomovil.ui.models

import android.app.Application
import androidx.lifecycle.LiveData
import com.ralvovex.rcomovil.database.AppDatabase
import com.ralvovex.rcomovil.database.daos.WayToPayDAO
import com.ralvovex.rcomovil.database.entities.WayToPay

class WayToPayModel(application: Application) : LiveDataModel<WayToPay>(application) {

    private val wayToPayDAO: WayToPayDAO

    /**
     * The val has no initializer, so it must be assigned here.
     */
    init {
        wayToPayDAO = AppDatabase.getAppDatabase(application).wayToPayDAO()
    }

    override fun getAll(): LiveData<List<WayToPay>> {
        return wayToPayDAO.allLiveData
    }
}
