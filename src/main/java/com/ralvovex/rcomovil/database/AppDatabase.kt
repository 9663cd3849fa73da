/*
 * Room database over seven entity tables, reached through one abstract DAO accessor per table that
 * Room implements. Callers get it from getAppDatabase, which builds it on first use and returns
 * that same instance until destroyInstance clears it. The schema is at version 1 and is not
 * exported.
 */
package com.ralvovex.rcomovil.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ralvovex.rcomovil.database.daos.BillingProfileDAO
import com.ralvovex.rcomovil.database.daos.BusinessDao
import com.ralvovex.rcomovil.database.daos.CfdiDAO
import com.ralvovex.rcomovil.database.daos.PaymentMethodDAO
import com.ralvovex.rcomovil.database.daos.RoadAidDAO
import com.ralvovex.rcomovil.database.daos.VehiclesBrandModelDAO
import com.ralvovex.rcomovil.database.daos.WayToPayDAO
import com.ralvovex.rcomovil.database.entities.BillingProfile
import com.ralvovex.rcomovil.database.entities.Business
import com.ralvovex.rcomovil.database.entities.Cfdi
import com.ralvovex.rcomovil.database.entities.PaymentMethod
import com.ralvovex.rcomovil.database.entities.RoadAid
import com.ralvovex.rcomovil.database.entities.VehiclesBrandModel
import com.ralvovex.rcomovil.database.entities.WayToPay

/**
 * Base de datos local de la aplicacion: catalogos de facturacion, perfiles, auxilios viales y vehiculos.
 */
@Database(
    entities = [BillingProfile::class, Business::class, Cfdi::class, PaymentMethod::class, WayToPay::class,
        RoadAid::class, VehiclesBrandModel::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun billingProfileDAO(): BillingProfileDAO

    abstract fun businessDao(): BusinessDao

    abstract fun cfdiDAO(): CfdiDAO

    abstract fun paymentMethodDAO(): PaymentMethodDAO

    abstract fun wayToPayDAO(): WayToPayDAO

    abstract fun roadAidDAO(): RoadAidDAO

    abstract fun vehiclesBrandModelDAO(): VehiclesBrandModelDAO

    companion object {
        private const val DATABASE_NAME = "rco-database"

        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getAppDatabase(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            // The application context keeps the singleton from holding an activity alive.
            // fallbackToDestructiveMigration means a version change with no migration drops every
            // table and its data instead of throwing.
            INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DATABASE_NAME)
                .fallbackToDestructiveMigration()
                .build()
                .also { INSTANCE = it }
        }

        /**
         * Drops only the cached reference, so the next getAppDatabase call builds a new instance
         * over the same file.
         */
        fun destroyInstance() {
            INSTANCE = null
        }
    }
}
