// The part that Android itself plays on a device, here under Robolectric: it points the app's
// base-URL setting at the stand-in backend, runs the main looper while the app's background work
// goes on, and starts the activities and services that the app asks Android to start.
package host

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import backend.Backend
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

object Host {
    /** The stand-in backend in this JVM, started once for all the runs in it. */
    val backend: Backend by lazy { Backend().also { pointAppAt(it.rcoUrl, it.invoicingUrl, it.invoicingBetaUrl) } }

    fun pointAppAt(rco: String, invoicing: String, invoicingBeta: String) {
        System.setProperty("rcomovil.url.rco", rco)
        System.setProperty("rcomovil.url.facturacion", invoicing)
        System.setProperty("rcomovil.url.facturacion.beta", invoicingBeta)
    }

    /** The activity on screen: the last one started and not finished. */
    var current: Activity? = null
        private set

    private val controllers = mutableListOf<ActivityController<Activity>>()

    fun launch(intent: Intent): Activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        .also { controllers.add(it) }.setup().get().also { current = it }

    /** Closes the app: destroys every activity it started, as Android does when the user leaves it. */
    fun closeApp() {
        controllers.asReversed().forEach { runCatching { it.pause() }; runCatching { it.stop() }; runCatching { it.destroy() } }
        controllers.clear()
        current = null
        // answers still on their way land now, while the run still owns the main looper, and not in the next run
        Thread.sleep(300)
    }

    /** Launches the manifest's launcher activity, as Android does when the user taps the app. */
    fun launchApp(): Activity {
        val context = RuntimeEnvironment.getApplication()
        return launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    /**
     * Lets the app run, 50 ms of the main looper's clock at a time, starting each activity it asks for,
     * until [done] holds or, with no condition, until nothing has changed for [quietMs] of real time.
     */
    fun settle(timeoutMs: Long = 20_000, quietMs: Long = 1_500, done: (() -> Boolean)? = null) {
        val end = System.currentTimeMillis() + timeoutMs
        var lastChange = System.currentTimeMillis()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            application.nextStartedActivity?.let { intent ->
                if (intent.component?.packageName == RuntimeEnvironment.getApplication().packageName) {
                    launch(intent)
                    lastChange = System.currentTimeMillis()
                }
            }
            application.nextStartedService?.let { intent ->
                Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().startCommand(0, 1)
                lastChange = System.currentTimeMillis()
            }
            if (done?.invoke() == true) return
            if (done == null && System.currentTimeMillis() - lastChange > quietMs) return
            Thread.sleep(20)
        }
        if (done != null) throw AssertionError("The app did not reach the expected state in $timeoutMs ms")
    }
}
