// Stand-in for Anko's async helpers (Anko is not served by any registry): blocks run on a
// background executor, doAsyncResult hands back a Future of the block's value, and
// runOnUiThread runs the block on the main thread.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val executor: ExecutorService = Executors.newCachedThreadPool()

/**
 * The block receives T itself, not Anko's AnkoAsyncContext.
 */
fun <T> T.doAsync(task: T.() -> Unit): Future<Unit> = executor.submit(Callable<Unit> {
    try {
        task()
    } catch (e: Throwable) {
        Log.e("doAsync", "background task failed", e)
    }
})

fun <T, R> T.doAsyncResult(task: T.() -> R): Future<R> = executor.submit(Callable { task() })

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}
