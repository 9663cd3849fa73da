/*
 * Scans codes with the device camera, accepts only QR codes, and turns their pipe-separated text
 * into a TicketData that it broadcasts locally before closing. The camera is started in onResume
 * and stopped in onPause or on back. The scanner view calls handleResult, which passes the decoded
 * text to getTicketData. getTicketData uses the QR type passed in the launching intent to pick
 * which fields hold the ticket values.
 */
package com.ralvovex.rcomovil.tools.scanner

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.ralvovex.rcomovil.R
import com.ralvovex.rcomovil.database.entities.Business
import com.ralvovex.rcomovil.tools.StringConstants
import com.ralvovex.rcomovil.ui.fragments.main.invoices.tickets.TicketData
import java.io.Serializable
import me.dm7.barcodescanner.zxing.ZXingScannerView

class QRScannerActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_qr_scanner)
        findViewById<Toolbar>(R.id.scannerToolbar).setNavigationOnClickListener{onBackPressed()}
    }

    override fun onResume() {
        super.onResume()
        findViewById<ZXingScannerView>(R.id.scannerView)?.setResultHandler(this)
        findViewById<ZXingScannerView>(R.id.scannerView)?.startCamera()
    }

    override fun onPause() {
        super.onPause()
        findViewById<ZXingScannerView>(R.id.scannerView)?.stopCamera()
    }

    override fun handleResult(rawResult: Result?) {
        Log.i(this::class.java.simpleName, "Raw Result: ${rawResult?.text}")
        Log.i(this::class.java.simpleName, "Barcode Format: ${rawResult?.barcodeFormat}")

        if(rawResult == null){
            Toast.makeText(this, R.string.error_ticket_no_data, Toast.LENGTH_LONG).show()
        } else if(rawResult.barcodeFormat != BarcodeFormat.QR_CODE){
            Toast.makeText(this, R.string.error_bar_code_format_invalid, Toast.LENGTH_LONG).show()
            // Registers the handler again and restarts the camera, so scanning continues after a
            // code that is not a QR code.
            onResume()
        } else {
            // The broadcast is sent even when parsing failed, so receivers can get a null extra.
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(StringConstants.SCANNER_INTENT_FILTER).putExtra(StringConstants.SCANNER_INTENT_DATA, getTicketData(rawResult) as Serializable?))
            onBackPressed()
        }
    }

    private fun getTicketData(rawResult: Result): TicketData? {
        // The launching intent must carry a Business.QR_TYPE under this key, and this line runs
        // outside the try below.
        val qrType = intent.getSerializableExtra(StringConstants.QR_TYPE) as Business.QR_TYPE
        Log.e("QRScannerActivity", "qrType $qrType")
        var ticketData: TicketData? = null
        // With text "x|y|A|12.5", INDRA yields ("A", 12.5f). Too few fields or a non-numeric
        // amount throws, is caught, and leaves null.
        val qr = rawResult.text.split("|")
        try {
            // BUSSINESS/TOLL: first two fields; INDRA: last two fields
            ticketData = when(qrType){
                        Business.QR_TYPE.BUSSINESS,  Business.QR_TYPE.TOLL ->  TicketData(qr[0], qr[1].toFloat())
                    Business.QR_TYPE.INDRA -> TicketData(qr[qr.size-2], qr[qr.size-1].toFloat())
            }
        } catch (e: Exception){
            Log.e("QRScannerActivity", e.message, e)
            Toast.makeText(applicationContext, R.string.error_qr_invalid, Toast.LENGTH_LONG).show()
        }
        return ticketData
    }

    override fun onBackPressed() {
        findViewById<ZXingScannerView>(R.id.scannerView)?.stopCamera()
        super.onBackPressed()
    }
}
