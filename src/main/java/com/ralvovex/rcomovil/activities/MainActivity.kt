package com.ralvovex.rcomovil.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.Log
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.database.AppDatabase
import com.ralvovex.rcomovil.services.MessagingService
import com.ralvovex.rcomovil.tools.MapsUtils
import com.ralvovex.rcomovil.tools.NotificationBuilder
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.ui.fragments.MyFragmentManager
import com.ralvovex.rcomovil.ui.fragments.main.dashboard.DashBoardFragment
import com.ralvovex.rcomovil.ui.fragments.main.dashboard.InvoiceHistoryFragment
import com.ralvovex.rcomovil.ui.fragments.main.dashboard.RoadAidFragment
import com.ralvovex.rcomovil.ui.fragments.main.invoices.ConfigDataInvoiceFragment
import com.ralvovex.rcomovil.ui.fragments.main.maps.MapsFragment
import com.ralvovex.rcomovil.ui.fragments.main.userprofile.UserProfileFragment
import com.ralvovex.rcomovil.web.commons.RequestManager
import com.ralvovex.rcomovil.web.controllers.ManagerInvoicesController
import com.ralvovex.rcomovil.web.controllers.ManagerUserController
import java.io.File

/**
 * Clase Activity principal utilizada para administrar la interaccion con el usuario
 * mendiante la administracion de fragmentos.
 *
 */
class MainActivity : AppCompatActivity() {
    companion object {

        //Additional request codes to start Activities
        const val REQUEST_IMAGE_GET = 0

        /**
         * Uses the first external media directory with subFolder created inside it. Falls back to
         * internal filesDir when there is no external media directory or the subfolder could not
         * be created.
         */
        fun getOutputDirectory(context: Context, subFolder: String): File {
            val appContext = context.applicationContext
            val mediaDir = appContext.externalMediaDirs.firstOrNull()?.let {
                File(it, subFolder).apply { mkdirs() }
            }
            // The exists() check also covers a mkdirs() failure, so callers always get a directory
            // that existed at this point.
            return if (mediaDir != null && mediaDir.exists()) mediaDir else appContext.filesDir
        }

    }

    /**
     * One instance per tab, created once in initNavigationBar. Back-stack sync compares visible
     * fragments against these same instances.
     */
    private lateinit var fragments: Map<Int, Fragment>
    /**
     * true only during the 2.5 s window after the first back press on home.
     */
    private var closeApp: Boolean = false
    /**
     * Mecanismo para recibir los cambios de estados de usuario y mensajes PUSH.
     */
    private val broadcastReceiver = initBroadcastReceiver()

    /**
     * Configurar el entorno de trabajo de la actividad.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Runs before downloadCatalogs, which issues requests.
        RequestManager.init(applicationContext)
        // Must precede initNavigationBar, whose changePage call uses MyFragmentManager.
        MyFragmentManager.init(supportFragmentManager)
        //Initial navigation bar
        initNavigationBar()
        //Register the events for push messages and session changes
        registerBroadcastIntentFilters()

        //Preload data
        ManagerInvoicesController.getInstance().downloadCatalogs(this)

        //Save user information to monitor location
        saveUserHistory()

        //Open pending url
        intent?.extras?.run {
            val url = this.getString("url")
            url?.let { newUrl ->
                startActivity(Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(newUrl)))
            }
        }
    }

    /**
     * Obtener la ubicacion del usuario para guardar historial de ubicaciones
     */
    private fun saveUserHistory() {

        val mapsUtils = MapsUtils.getInstance()
        mapsUtils.enableMyLocation(this, SaveUserHistoryAction(mapsUtils, this))
    }

    //Registrar en las propiedades de analitycs si el usuario tiene un notificatioon tocken diferente de vacio (para detectar si no tiene push activos)
    internal fun setUserProperty(active: Boolean) {
        Log.i(javaClass.simpleName , "setUserProperty(active= ${active})")
        // The property value is the string "true" or "false".
        FirebaseAnalytics.getInstance(this).setUserProperty("notification_active", active.toString())
    }

    /**
     * Inicializar los fragmentos con su mapa de llaves en base a sus opciones para el BottomNavigationView
     */
    private fun initNavigationBar() {
        //Set the toolbar as action bar
        setSupportActionBar(findViewById(R.id.mainToolbar))
        // The toolbar navigation button follows the same back logic, including the double-press
        // exit.
        findViewById<Toolbar>(R.id.mainToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        //setup navigation view
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(
            mOnNavigationItemSelectedListener
        )
        //Initialize map of fragments
        fragments = mapOf(
            R.id.navigation_home to DashBoardFragment.init(),
            R.id.navigation_invoice to ConfigDataInvoiceFragment.init(),
            R.id.navigation_map to MapsFragment.init(),
            R.id.navigation_user_profile to UserProfileFragment.init()
        )
        //Replace by default the Dashboard fragment
        changePage(R.id.navigation_home)
    }

    /**
     * Mostrar u ocultar el [BottomNavigationView] para permitir mayor espacio en los Fragments
     */
    fun isNavigationBarVisible(hide: Boolean) = synchronized(this) {
        val duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        // hide = true swaps to the layout without the navigation bar. false restores the
        // constraints of activity_main.
        when (hide) {
            true -> findViewById<ConstraintLayout>(R.id.mainView).updateConstraintSet(
                R.layout.activity_main_without_navigation,
                duration
            )
            false -> findViewById<ConstraintLayout>(R.id.mainView).updateConstraintSet(R.layout.activity_main, duration)
        }
    }

    /**
     * The constraints of layoutId are cloned and applied to this layout. View ids in that layout
     * resource must match those inside mainView. beginDelayedTransition must run before applyTo so
     * the change is animated.
     */
    private fun ConstraintLayout.updateConstraintSet(
        @LayoutRes layoutId: Int,
        duration: Long
    ) {
        TransitionManager.beginDelayedTransition(
            findViewById(R.id.mainView),
            AutoTransition().apply { this.duration = duration }
        )

        ConstraintSet().run {
            clone(this@MainActivity, layoutId)
            applyTo(this@updateConstraintSet)
        }
    }

    /**
     * Brings the bottom bar back in line with whatever fragment is now visible, because a
     * back-stack pop does not update the checked item by itself. It also restores the layout with
     * the navigation bar, undoing a hidden state.
     */
    private fun onBackStackChange() {
        //replace action bar icon back if needed
        findViewById<Toolbar>(R.id.mainToolbar).navigationIcon = null
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment.isVisible) {
                // Tab fragments are matched against the instances kept in fragments. Any visible
                // fragment whose class lives in an ".invoices." package keeps the invoice tab
                // checked, since those screens belong to that tab.
                fragments.forEach { (key, value) ->
                    if (value == fragment) {
                        findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(key).isChecked = true
                    } else if (fragment.javaClass.name.contains(".invoices.") && key == R.id.navigation_invoice) {
                        //update navigation bar items
                        findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_invoice).isChecked = true
                        fragment.onResume()
                    }
                }
            }
        }
        //update config layouts
        findViewById<ConstraintLayout>(R.id.mainView).updateConstraintSet(
            R.layout.activity_main,
            resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
        )
    }

    override fun onResume() {
        super.onResume()
        // Resyncs the checked tab and layout when returning to the activity.
        onBackStackChange()
    }


    /**
     *
     *Listener para capturar los cambios de permisos para utilizar los sensores de los dispositivos. El metodo se redirecciona al fragmento activo
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results go to every visible fragment, not only the one that asked. Fragments
        // must filter on requestCode.
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment.isVisible) fragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

    }


    override fun onDestroy() {
        Log.v("MainActivity.", "onDestroy")
        // Releases the database instance when the activity is destroyed.
        AppDatabase.destroyInstance()

        //Unregister events to manage push and user access out
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)

        //Stop requests
        RequestManager.stop()

        //Hide keyboard if is necessary
        hideKeyboard()

        super.onDestroy()
    }

    /**
     * Back acts as a double press on the home tab. The first press shows a toast and arms closeApp
     * for 2500 ms, and a second press within that window finishes the activity.
     * InvoiceHistoryFragment and RoadAidFragment are sub-pages of home, so back returns to the
     * dashboard instead.
     */
    override fun onBackPressed() {
        if (closeApp)
            finish()
        else {
            if (findViewById<BottomNavigationView>(R.id.navigation).selectedItemId == R.id.navigation_home) {
                supportFragmentManager.fragments.forEach { fragment ->
                    if (fragment.isVisible) {
                        if (fragment is InvoiceHistoryFragment || fragment is RoadAidFragment) {
                            changePage(R.id.navigation_home)
                        } else {
                            Toast.makeText(this, R.string.message_close_app, Toast.LENGTH_SHORT).show()
                            // Disarms the close request after 2.5 s, so a later single press
                            // starts the toast cycle again.
                            Handler().postDelayed({
                                closeApp = false
                            }, 2500)
                            closeApp = true
                        }
                    }
                }
            } else {
                // Outside the home tab the normal back-stack pop runs, then the logo and checked
                // tab are resynced.
                super.onBackPressed()
                //alter icon
                findViewById<Toolbar>(R.id.mainToolbar).logo = ContextCompat.getDrawable(this, R.drawable.rco_logo_minimalist)
                onBackStackChange()
            }
        }
    }

    /**
     * Modificar el titulo del Main Toolbar
     */
    fun setToolbarTitle(titleId:Int)  {
        findViewById<Toolbar>(R.id.mainToolbar).title = resources.getString(titleId)
    }

    /**
    * Configurar y registrar los eventos para administrar los mensajes PUSH y tenemos un evento
     * de que el usuario o cuenta ha iniciado sesion en uno o mas dispositivos disintos
     *
     */
    private fun registerBroadcastIntentFilters() {
        //Get the local broadcast manager
        val localBM = LocalBroadcastManager.getInstance(applicationContext)

        //Register session expired, road aid and push events
        localBM.registerReceiver(broadcastReceiver, IntentFilter(StringConstants.LOGOUT_INTENT_FILTER))
        // One receiver handles all three actions and dispatches on the action in onReceive. The
        // single unregister in onDestroy removes all of them.
        localBM.registerReceiver(broadcastReceiver, IntentFilter(StringConstants.ROAD_AID_INTENT_FILTER))
        localBM.registerReceiver(broadcastReceiver, IntentFilter(StringConstants.MESSAGE_INTENT_FILTER))
    }

    /**
     * Iniciar los eventos broadcasData para gestionar los mensajes PUSH.
     */
    private fun initBroadcastReceiver() = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(javaClass.simpleName, "Intent action= ${intent?.action}")
            when (intent?.action) {
                //Verifiy close session message
                StringConstants.LOGOUT_INTENT_FILTER -> {
                    // The dialog is not cancelable, so the only way out is the logout button.
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Conflicto de creedenciales")
                        .setMessage("ESta cuenta esta siendo utilizada en otro dispositivo. Solo puede haber una sesion activa a la vez")
                        .setCancelable(false)
                        .setPositiveButton("Restablecer sesion") { _, _ ->
                            ManagerUserController.getInstance().logout(this@MainActivity)
                        }.show()
                }
                //Push message received
                StringConstants.MESSAGE_INTENT_FILTER -> {
                    // intent is non-null here because its action matched.
                    this@MainActivity.onPushNotificationRecived(intent!!)
                }

                //Road aid service finished
                StringConstants.ROAD_AID_INTENT_FILTER -> this@MainActivity.onRoadAidRecived(intent!!)
            }
        }
    }

    /**
     * Cuando el servicio de RorAid termina este mensaje es resivido por el sistema para generar una notificacion interna al sistema para notificar
     * @param intent_ Objeto Intent con la informacion recibida del servicio de Road Aid.
     */
    internal fun onRoadAidRecived(intent_: Intent) {
        // The Intent contains the road aid id
        val id = intent_.getIntExtra(StringConstants.ROAD_AID_INTENT_DATA, 0)
        // Create the notification
        val title = getString(R.string.notification_title_road_aid)
        // The road aid id defaults to 0 when the extra is missing. It is used both in the message
        // text and as the notification id.
        val msgBody = getString(R.string.notification_message_road_aid_close, id)
        showNotification(id, title, msgBody)
    }
    /**
     * Configutar el comportamiento a tomar cuando se cuando se recibe un notificacion PUSH, de forma predeterminada genera una notificacion visual interna en la barra de notificaciones.
     * @param intent_ Objeto Intent con la informacion recibida del servicio push
     */
    internal fun onPushNotificationRecived(intent_: Intent) {
        //Get user location
        val mapsUtils = MapsUtils.getInstance()
        // The notification is built only after location is requested, by the action that receives
        // the original intent.
        mapsUtils.enableMyLocation(this, PushNotificationAction(mapsUtils, this, intent_))
    }

    /**
     * Mostrar notificacion al usuario fuera de la aplicacion cuando recibe un mensaje del servicio PUSH.
     * @param messageId Identificador de la notificacion.
     * @param title Texto que se mostrara como titulo de la notificacion.
     * @param body Mensaje de la notificacion que se mostrara al usuario.
     */
    internal fun showNotification(messageId: Int, title: String, body: String) {
        val nBuilder = NotificationBuilder(this)
        val messageStyle = NotificationCompat.BigTextStyle().bigText(body)
        nBuilder.showNotification(messageId, R.drawable.rco_logo_minimalist, R.drawable.ic_notification, title, body, messageStyle)
    }

    /**
     * Obtener el texto a mostar cuando se recibe una notificacion PUSH
     *
     * @param notification Variable de tipo RemoteMessage que contiene los campos necesarios para mostrar la notificacion PUSH.
     * @return String que contiene el texto a mostrarle al usuario en la notificacion PUSH
     */
    internal fun getNotificationBody(notification: RemoteMessage.Notification): String {
        // A null body becomes "". Bodies of LENGTH_BODY_COLLAPSE characters or more are cut to
        // that many characters. For example, with a limit of 100, a 150-character body returns its
        // first 100 characters, and a 100-character body is returned whole through substring.
        val body = if (notification.body.orEmpty().length < MessagingService.LENGTH_BODY_COLLAPSE) {
            notification.body.orEmpty()
        } else
            notification.body!!.substring(0, MessagingService.LENGTH_BODY_COLLAPSE)
        return body
    }

    /**
     * Funcion utilizada para detebir el cambio del [BottomNavigationView.OnNavigationItemSelectedListener] para realizar los cambios de pagina
     * al mismo tiempo actualiza el Fragment que se muestra en el [Activity] o [Fragment] que se encuentran en ejecucion.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        // Always returns true so the tapped item is shown as selected.
        override fun onNavigationItemSelected(item: MenuItem): Boolean = changePage(item.itemId)
    }

    /**
     * Cambiar la vista del fragmento
     * @param nextPage [Int] Identificador fo action del la siguiente vista
     */
    private fun changePage(nextPage: Int): Boolean {
        //replace action bar icon back if needed
        findViewById<Toolbar>(R.id.mainToolbar).navigationIcon = null
        // Every page change resets the toolbar logo, which sub-pages may have replaced.
        findViewById<Toolbar>(R.id.mainToolbar).logo = ContextCompat.getDrawable(this, R.drawable.rco_logo_minimalist)
        val manager = MyFragmentManager.getInstance()
        manager.replaceFragment(fragments[nextPage], R.id.mainContainer)
        // The item is checked explicitly because changePage is also called directly, without a
        // tap.
        findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(nextPage).isChecked = true
        return true
    }


    /**
     * Obtener el token de notificaciones del usuario y registrar si esta activo.
     * @param location Ubicacion del usuario
     */
    internal fun saveUserData(location: Location) {
        // Token retrieval is asynchronous. The listener keeps the activity and location until it
        // completes.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(SaveUserDataCompleteListener(this, location))
    }

    /**
     * Ocultar el teclado
     */
    fun hideKeyboard() {
        //hide keyboard
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            window.decorView.rootView.windowToken,
            0
        )
    }

}
