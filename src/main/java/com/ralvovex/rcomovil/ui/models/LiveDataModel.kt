/*
 * Base ViewModel for InvoiceCatalog types, whose subclasses implement getAll to return a LiveData
 * list of their entity.
 */
package com.ralvovex.rcomovil.ui.models

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.ralvovex.rcomovil.database.entities.InvoiceCatalog
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class LiveDataModel<T : InvoiceCatalog>(application: Application) : AndroidViewModel(application) {

    /**
     * A single-thread executor, so tasks submitted to it run one at a time in submission order.
     */
    protected val executorService: ExecutorService = Executors.newSingleThreadExecutor()

    abstract fun getAll():LiveData<List<T>>
}
