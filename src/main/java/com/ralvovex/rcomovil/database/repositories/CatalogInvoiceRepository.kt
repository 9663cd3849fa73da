/*
 * Wraps the DAOs from AppDatabase for invoice catalogs (ways to pay, payment methods, CFDI),
 * businesses and billing profiles, running each database call on a background thread with Anko.
 * Bulk catalog loads replace a whole table by deleting and then inserting inside one background
 * task, so those two steps run in order. Separate calls start independent tasks with no ordering
 * between them. Only the billing-profile lookup waits for its result.
 */
package com.ralvovex.rcomovil.database.repositories

import android.content.Context

import com.ralvovex.rcomovil.database.AppDatabase
import com.ralvovex.rcomovil.database.daos.BillingProfileDAO
import com.ralvovex.rcomovil.database.daos.BusinessDao
import com.ralvovex.rcomovil.database.daos.CfdiDAO
import com.ralvovex.rcomovil.database.daos.PaymentMethodDAO
import com.ralvovex.rcomovil.database.daos.WayToPayDAO
import com.ralvovex.rcomovil.database.entities.BillingProfile
import com.ralvovex.rcomovil.database.entities.Business
import com.ralvovex.rcomovil.database.entities.Cfdi
import com.ralvovex.rcomovil.database.entities.PaymentMethod
import com.ralvovex.rcomovil.database.entities.WayToPay

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult

class CatalogInvoiceRepository(context: Context) {

    private val database = AppDatabase.getAppDatabase(context)
    private val wayToPayDAO = database.wayToPayDAO()
    private val paymentMethodDAO = database.paymentMethodDAO()
    private val cfdiDAO = database.cfdiDAO()
    private val billingProfileDAO = database.billingProfileDAO()
    private val businessDao = database.businessDao()

    /**
     * get() blocks the calling thread until findById finishes on the background thread, then
     * returns whatever the DAO produced, which may be null.
     */
    fun getBillingProfileId(id: Int): BillingProfile? {
        return doAsyncResult {
            billingProfileDAO.findById(id)
        }.get()
    }

    fun insertAllWayToPay(entities: Collection<WayToPay>) {
        // Returns at once; the caller gets no result or error back from the background work.
        doAsync {
            // Clearing first leaves the table holding just the given entities, so an empty
            // collection leaves it empty.
            wayToPayDAO.deleteAll()
            wayToPayDAO.insertAll(entities)
        }
    }

    /**
     * Unlike the other bulk loads, nothing is deleted first, so incoming businesses are added to
     * the existing rows.
     */
    fun insertAllBusiness(entities: Collection<Business>) {
        doAsync {
            businessDao.insertAll(entities)
        }
    }

    fun insertAllPaymentMethod(entities: Collection<PaymentMethod>) {
        doAsync {
            paymentMethodDAO.deleteAll()
            paymentMethodDAO.insertAll(entities)
        }
    }

    fun insertAllCFDI(entities: Collection<Cfdi>) {
        doAsync {
            cfdiDAO.deleteAll()
            cfdiDAO.insertAll(entities)
        }
    }

    fun insertAllBillingProfile(entities: Collection<BillingProfile>) {
        doAsync {
            billingProfileDAO.deleteAll()
            billingProfileDAO.insertAll(entities)
        }
    }

    fun insertBillingProfile(entity: BillingProfile) {
        doAsync {
            billingProfileDAO.insert(entity)
        }
    }

    fun deleteBillingProfile(entity: BillingProfile) {
        doAsync {
            billingProfileDAO.delete(entity)
        }
    }

    /**
     * Touches only billing profiles and businesses; the catalog tables are cleared by
     * clearCatalogsData.
     */
    fun clearInvoicesData() {
        doAsync {
            billingProfileDAO.deleteAll()
            businessDao.deleteAll()
        }
    }

    fun clearCatalogsData() {
        doAsync {
            wayToPayDAO.deleteAll()
            paymentMethodDAO.deleteAll()
            cfdiDAO.deleteAll()
        }
    }
}
