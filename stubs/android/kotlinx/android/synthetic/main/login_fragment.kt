// Stand-in for the view accessors that Kotlin's removed Android-extensions plugin generated for
// layout login_fragment: each property finds its view by id in the fragment's view.
package kotlinx.android.synthetic.main.login_fragment

import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.ralvovex.rcomovil.R

val Fragment.loginView: ConstraintLayout get() = requireView().findViewById(R.id.loginView)
val Fragment.email: TextInputLayout get() = requireView().findViewById(R.id.email)
val Fragment.password: TextInputLayout get() = requireView().findViewById(R.id.password)
val Fragment.loginButton: Button get() = requireView().findViewById(R.id.loginButton)
val Fragment.loginRegisterButton: Button get() = requireView().findViewById(R.id.loginRegisterButton)
val Fragment.forgetMyPasswordButton: Button get() = requireView().findViewById(R.id.forgetMyPasswordButton)
val Fragment.login_progress: ProgressBar get() = requireView().findViewById(R.id.login_progress)
val Fragment.version: TextView get() = requireView().findViewById(R.id.version)
