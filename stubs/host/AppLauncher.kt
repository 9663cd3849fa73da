// The start command's host run (not a test): launches the manifest's launcher activity in
// Robolectric against the backend that start.sh started, lets the app settle, prints what is on
// screen and saves a picture of it to target/screen.png.
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AppLauncher {
    @Test
    fun start() {
        Host.launchApp()
        Host.settle()
        val activity = Host.current!!
        shadowOf(Looper.getMainLooper()).idle()
        println("\nActivity: ${activity.javaClass.name}")
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.filter { it.isResumed && it.javaClass.name.startsWith("com.ralvovex") }?.forEach {
            println("Fragment: ${it.javaClass.name}")
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${file.path} (${view.width}x${view.height})")
    }
}
