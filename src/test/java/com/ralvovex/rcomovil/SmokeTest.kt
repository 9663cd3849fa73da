package com.ralvovex.rcomovil

import com.ralvovex.rcomovil.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun splash() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("Versión 1.6.6", activity.findViewById<android.widget.TextView>(R.id.version).text.toString())
    }
}
