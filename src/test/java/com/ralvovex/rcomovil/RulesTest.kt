/*
 * Checks the app's input rules directly, without signing in. Form validators set their error on a
 * TextInputLayout built in memory. QR results are handed to a scanner activity and caught by a
 * local broadcast receiver. The region test feeds the location check plain Location objects. The
 * date helpers are compared against the wall clock and the calendar.
 */
package com.ralvovex.rcomovil

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Looper
import android.view.ContextThemeWrapper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.ralvovex.rcomovil.database.entities.Business
import com.ralvovex.rcomovil.tools.DateUtils
import com.ralvovex.rcomovil.tools.MapsUtils
import com.ralvovex.rcomovil.tools.ValidateFormUtil
import com.ralvovex.rcomovil.tools.scanner.QRScannerActivity
import com.ralvovex.rcomovil.ui.fragments.main.invoices.tickets.TicketData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Robolectric's application for this test, used for string resources and as the context of the
     * views built below.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val validator = ValidateFormUtil.getInstance()

    /**
     * TextInputLayout needs an app theme to be built, so the application context is wrapped in
     * AppTheme first.
     */
    private fun field(text: String) = TextInputLayout(ContextThemeWrapper(app, R.style.AppTheme)).apply {
        addView(TextInputEditText(context).apply { setText(text) })
    }

    /** Runs [check] on a field holding [text]; answers the error it left, or "ok". */
    private fun errorOf(text: String, check: (TextInputLayout) -> Boolean): String =
        field(text).let { if (check(it)) "ok" else it.error.toString() }

    @Test
    fun emailsMustBeGivenAndWellFormed() {
        // A lone space counts as empty and gives the required-field error, not the format error.
        assertEquals(app.getString(R.string.error_field_required), errorOf(" ") { validator.isEmailValid(it) })
        // An address with no dot after the @ is rejected as malformed.
        assertEquals(app.getString(R.string.error_invalid_email), errorOf("ana@correo") { validator.isEmailValid(it) })
        assertEquals("ok", errorOf("ana.lopez@correo.com.mx") { validator.isEmailValid(it) })
    }

    @Test
    fun rfcsFollowTheTaxIdFormat() {
        assertEquals(app.getString(R.string.error_field_required), errorOf("") { validator.isValidateRFC(it) })
        assertEquals(app.getString(R.string.error_field_wrong_rfc), errorOf("ABC123") { validator.isValidateRFC(it) })
        // Differs from the accepted value on the next line only in having the digits 1301 in place
        // of 0101.
        assertEquals(app.getString(R.string.error_field_wrong_rfc), errorOf("LORA801301AB1") { validator.isValidateRFC(it) })
        assertEquals("ok", errorOf("LORA800101AB1") { validator.isValidateRFC(it) })
        // A twelve-character RFC is accepted as well as a thirteen-character one.
        assertEquals("ok", errorOf("RCO120330AB1") { validator.isValidateRFC(it) })
    }

    @Test
    fun phonesHaveTenDigitsAndTextFieldsNeedLettersOrDigits() {
        assertEquals(app.getString(R.string.error_field_required), errorOf("") { validator.isValidPhone(it) })
        // Five digits gives the minimum-length error, and the next line shows that ten digits
        // pass.
        assertEquals(app.getString(R.string.error_phone_min_length), errorOf("33123") { validator.isValidPhone(it) })
        assertEquals("ok", errorOf("3312345678") { validator.isValidPhone(it) })
        // Text with no letters or digits gives the wrong-text error.
        assertEquals(app.getString(R.string.error_field_wrong_text), errorOf("!?#") { validator.isValidText(it) })
    }

    @Test
    fun passwordsMustMatchAndBeLongerThanThree() {
        fun passwords(first: String, second: String) = field(first).let {
            // The error is read from the first field only, so that is where validatePasswords is
            // expected to put it.
            if (validator.validatePasswords(it, field(second), app)) "ok" else it.error.toString()
        }
        assertEquals(app.getString(R.string.error_passwords_dont_match), passwords("abcd", "abce"))
        // Matching passwords of three characters are still rejected, and four characters pass.
        assertEquals(app.getString(R.string.error_passwords_min_length), passwords("abc", "abc"))
        assertEquals("ok", passwords("abcd", "abcd"))
    }

    @Test
    fun qrCodesAreReadByTheirBusinessType() {
        val received = mutableListOf<TicketData?>()
        // Catches what QRScannerActivity sends on the local "QR_SCANNER" action, adding null when
        // the intent has no ticket in its QR_DATA extra.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent.getSerializableExtra("QR_DATA") as TicketData?)
            }
        }, IntentFilter("QR_SCANNER"))
        fun scan(type: Business.QR_TYPE, text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE) {
            // Each scan builds a fresh activity, whose qrType extra picks how the text is split.
            Robolectric.buildActivity(QRScannerActivity::class.java, Intent(app, QRScannerActivity::class.java).putExtra("qrType", type))
                .setup().get().handleResult(Result(text, null, null, format))
            // LocalBroadcastManager delivers on the main looper, so the broadcast reaches received
            // only after this idle.
            shadowOf(Looper.getMainLooper()).idle()
        }
        scan(Business.QR_TYPE.BUSSINESS, "A1001|85.5|2026-12-01")
        scan(Business.QR_TYPE.TOLL, "T5001|45")
        // For this type the reference and total are the third and fourth fields, and the two
        // leading fields are dropped.
        scan(Business.QR_TYPE.INDRA, "VC|CASETA 3|V7001|98.0")
        assertEquals(listOf(TicketData("A1001", 85.5f), TicketData("T5001", 45f), TicketData("V7001", 98f)), received)

        scan(Business.QR_TYPE.TOLL, "sin separadores")
        // Text without separators still broadcasts, but with no ticket, and it shows the
        // invalid-QR toast.
        assertNull(received.last())
        assertEquals(app.getString(R.string.error_qr_invalid), ShadowToast.getTextOfLatestToast())

        scan(Business.QR_TYPE.TOLL, "7501234567890", BarcodeFormat.EAN_13)
        // A barcode that is not a QR code sends nothing, so the list stays at the four earlier
        // entries.
        assertEquals(4, received.size)
        assertEquals(app.getString(R.string.error_bar_code_format_invalid), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theRegionCheckFollowsTheNetworksPolygons() {
        // The provider name is only a label, because the check reads just the latitude and
        // longitude.
        fun at(latitude: Double, longitude: Double) = Location("gps").apply { this.latitude = latitude; this.longitude = longitude }
        val maps = MapsUtils.getInstance()
        assertTrue(maps.validateLocation(app, at(20.74, -102.89)))
        assertTrue(maps.validateLocation(app, at(21.5, -105.1)))
        assertFalse(maps.validateLocation(app, at(19.43, -99.13)))
        // A missing location counts as outside the region.
        assertFalse(maps.validateLocation(app, null))
    }

    @Test
    fun dateHelpersFallBackToNowAndSpanTheCurrentMonth() {
        val dates = DateUtils.getInstance()
        // With the 5 ms pause, the date taken below must come from the call itself, not from when
        // the instance was made.
        Thread.sleep(5)
        val now = System.currentTimeMillis()
        assertTrue(dates.currentDate.time >= now)
        // Text that cannot be parsed is expected to give the current time, which lies inside a
        // one-minute window.
        assertTrue(dates.isDateInTimeInterval(dates.stringToDate("no es fecha"), TimeUnit.MINUTES.toMillis(1)))
        // GregorianCalendar months start at 0, so 11 is December, and the default pattern is
        // day/month/year.
        assertEquals(GregorianCalendar(2020, 11, 31).time, dates.stringToDate("31/12/2020"))
        assertEquals("2020-12-31 08:30:00", dates.formatDate(DateUtils.DATE_HOUR_PATTERN_JSON, dates.stringToDate("2020-12-31 08:30:00", DateUtils.DATE_HOUR_PATTERN_JSON)))
        // Thirteen hours in the past falls outside the default interval.
        assertFalse(dates.isDateInTimeInterval(java.util.Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(13))))

        val first = Calendar.getInstance().apply { time = dates.getActualMinDate() }
        val last = Calendar.getInstance().apply { time = dates.getActualMaxDate() }
        // The month's first and last days are expected from the two helpers, whatever length the
        // current month has.
        assertEquals(listOf(1, first.getActualMaximum(Calendar.DAY_OF_MONTH)), listOf(first.get(Calendar.DAY_OF_MONTH), last.get(Calendar.DAY_OF_MONTH)))
    }
}
