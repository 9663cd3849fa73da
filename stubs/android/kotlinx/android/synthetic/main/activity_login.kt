// Stand-in for the view accessors that Kotlin's removed Android-extensions plugin generated for
// layout activity_login: each property finds its view by id in the activity.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.ui.adapters.CustomSwipePager

val Activity.contentLogin: ConstraintLayout get() = findViewById(R.id.contentLogin)
val Activity.toolbarLogin: Toolbar get() = findViewById(R.id.toolbarLogin)
val Activity.loginViewPager: CustomSwipePager get() = findViewById(R.id.loginViewPager)
