/*
 * Wraps the road aid and vehicle brand/model DAOs from one shared database so no query runs on the
 * caller's thread. Reads block the caller until a background query returns, while writes are
 * queued and return at once with no completion signal, so a read straight after a write may miss
 * it. Brand and model lists arrive through callbacks instead.
 */
package com.ralvovex.rcomovil.database.repositories

import android.content.Context

import com.ralvovex.rcomovil.database.AppDatabase
import com.ralvovex.rcomovil.database.daos.RoadAidDAO
import com.ralvovex.rcomovil.database.daos.VehiclesBrandModelDAO
import com.ralvovex.rcomovil.database.entities.RoadAid
import com.ralvovex.rcomovil.tools.IncidentStatus

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult

class RoadAidRepository(context: Context) {

    private val database = AppDatabase.getAppDatabase(context)
    private val roadDAO = database.roadAidDAO()
    private val vehiclesBrandModelDAO = database.vehiclesBrandModelDAO()

    fun getRoadAidById(id: Int): RoadAid? {
        // The query runs on a background thread, and get() blocks the calling thread until it
        // finishes.
        return doAsyncResult {
            roadDAO.findById(id)
        }.get()
    }

    fun getRoadAidByStatus(status: String): List<RoadAid> {
        return doAsyncResult {
            roadDAO.findByStatus(status)
        }.get()
    }

    fun insertRoadAid(entity: RoadAid) {
        doAsync {
            roadDAO.insert(entity)
        }
    }

    fun getRoadAidByStatus(status: IncidentStatus): List<RoadAid> {
        // Matches the enum by its toString() text, so stored statuses must equal that text.
        return getRoadAidByStatus(status.toString())
    }

    fun deleteRoadAidById(roadAidId: Int){
        doAsync {
            roadDAO.deleteById(roadAidId)
        }
    }

    fun insertAllRoadAid(entityList: Collection<RoadAid>)
    {
        doAsync {
            roadDAO.insertAll(entityList)
        }
    }

    fun cleanRoadAidTable() {
        doAsync {
            roadDAO.deleteAll()
        }
    }

    fun getAllVehicleBrands(onResult: (List<String>) -> Unit) {
        // onResult runs on the background thread, so UI work inside it must be moved to the main
        // thread.
        doAsync {
            val brands = vehiclesBrandModelDAO.allBrands
            onResult(brands)
        }
    }

    fun getModelsByBrands(brand: String, onResult: (List<String>) -> Unit) {
        doAsync {
            val models = vehiclesBrandModelDAO.getModelsByBrand(brand)
            onResult(models)
        }
    }
}
