/*
 * Drives the road-aid screen end to end against the backend that the tests share. It opens the tow
 * truck dialog from the toolbar's SOS item and fills it. It then checks what the backend stored,
 * the notification posted under the request's id, cancelling, and the status service's closing
 * notice. Every wait goes through Host.settle. That call advances the main looper in 50 ms steps
 * and starts any service the app asks for, and it fails with an AssertionError after 20 seconds if
 * its condition never holds.
 */
package com.ralvovex.rcomovil

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import com.google.android.material.textfield.TextInputEditText
import com.ralvovex.rcomovil.activities.MainActivity
import com.ralvovex.rcomovil.services.CheckStatusRoadAidService
import com.ralvovex.rcomovil.ui.fragments.main.dashboard.RoadAidFragment
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class RoadAidJobsTest : AppTest() {

    /**
     * A getter, so each read wraps the live NotificationManager in its Robolectric shadow and sees
     * the notifications posted up to that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** From the dashboard's SOS menu, fills the tow truck request for a Nissan March; answers its dialog. */
    private fun towTruckDialog(main: MainActivity): AlertDialog {
        main.findViewById<Toolbar>(R.id.mainToolbar).menu.performIdentifierAction(R.id.sos, 0)
        Host.settle { main.page() is RoadAidFragment }
        main.click(R.id.btnGrua)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val brand = dialog.findViewById<View>(R.id.vehicleBrand)!!.findViewById<Spinner>(R.id.spinner)
        val model = dialog.findViewById<View>(R.id.vehicleModel)!!.findViewById<Spinner>(R.id.spinner)
        // The brand spinner fills after the dialog opens, so this waits on the adapter, which may
        // still be null, before choosing an item.
        Host.settle { brand.adapter?.count == 3 }
        // first throws NoSuchElementException if "Nissan" is not among the three entries, which
        // fails the test at this point.
        brand.setSelection((0 until 3).first { brand.adapter.getItem(it) == "Nissan" })
        // The model list is built for the chosen brand, so this waits until it has two entries and
        // one of them is "March".
        Host.settle { model.adapter?.count == 2 && (0 until 2).any { model.adapter.getItem(it) == "March" } }
        model.setSelection((0 until 2).first { model.adapter.getItem(it) == "March" })
        dialog.findViewById<TextInputEditText>(R.id.inputVehiclePlates)!!.setText("JAL-1234")
        dialog.findViewById<TextInputEditText>(R.id.inputVehicleColor)!!.setText("Rojo")
        return dialog
    }

    /** Sends the tow truck request; answers its id. */
    private fun requestTowTruck(main: MainActivity): Int {
        towTruckDialog(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The shown group becoming visible is the screen's sign that the request was accepted.
        Host.settle { main.findViewById<Group>(R.id.group).visibility == View.VISIBLE }
        // The backend numbers requests as its list size plus one and keeps the newest last.
        return backend.roadAids.last()["IdSolicitud"] as Int
    }

    @Test
    fun aRoadAidRequestIsSentWithTheVehicleAndLocationAndCanBeCancelled() {
        val main = signedIn()
        val id = requestTowTruck(main)
        val aid = backend.roadAids.last()
        // The tow truck button is expected to send assistance type 3 together with the device's
        // in-region coordinates.
        assertEquals(listOf(3, "Nissan", "March", "JAL-1234", "Rojo", IN_REGION_LAT, IN_REGION_LNG),
            listOf(aid["TipoAsistencia"], aid["Marca"], aid["Modelo"], aid["Placas"], aid["Color"], aid["Latitud"], aid["Longitud"]))
        assertTrue(notifications.getNotification(id) != null)

        main.click(R.id.btnCancel)
        Host.settle { main.findViewById<Group>(R.id.group).visibility == View.GONE }
        // aid is the backend's own map, so the cancel's change of Estatus shows up here without a
        // new lookup.
        assertEquals("Cancelado", aid["Estatus"])
        assertTrue(notifications.getNotification(id) == null)
    }

    @Test
    fun theStatusServiceNotifiesWhenTheOperatorClosesTheRequest() {
        val main = signedIn()
        val id = requestTowTruck(main)
        // Settling with no condition waits until nothing has changed for 1.5 s, which gives the
        // status service time to start before the request is closed.
        Host.settle()
        backend.closeRoadAid(id)
        // Moves the main looper's clock five minutes ahead so that the service's delayed checks
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        val closed = app.getString(R.string.notification_message_road_aid_close, id)
        Host.settle { notifications.allNotifications.any { shadowOf(it).bigText == closed } }

        // once closed, the request is no longer polled
        app.getSystemService(NotificationManager::class.java).cancelAll()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        Host.settle()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun aRequestThatCannotBeSentTellsTheUser() {
        val main = signedIn()
        val dialog = towTruckDialog(main)
        offline {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Host.settle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.request_error_no_connection) }
        }
        // The request never reached the backend, so the group stays hidden.
        assertEquals(View.GONE, main.findViewById<Group>(R.id.group).visibility)
    }
}
