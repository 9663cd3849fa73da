package com.ralvovex.rcomovil.tools

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.android.volley.NetworkResponse
import com.ralvovex.rcomovil.activities.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * encapsulate save file intent
 * @param activity context
 */
class SaveFile(private val activity: Activity) {
    private val rootPath: File = MainActivity.getOutputDirectory(activity, StringConstants.PATH_DOWNLOADS)

    var uri: Uri? = null

    init {
        // Creates only the last directory level, and its result is ignored.
        rootPath.mkdir()
    }

    /**
     * save data in file
     * @param response network response whose data [ByteArray] is written to the file
     */
    fun write(response: NetworkResponse): SaveFile {
        // The file is written and uri updated only when the permission callback runs.
        validatePermissions { writeNetworkResponse(response) }
        return this
    }

    fun openFileIntent(): Intent {
        return Intent(Intent.ACTION_VIEW)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .setDataAndType(uri, StringConstants.APPLICATION_PDF)
    }

    /**
     * save data in file
     * @param content contains string data [String]
     */
    fun write(content: String): SaveFile {
        validatePermissions { writeString(content) }
        return this
    }

    /**
     * validate / request permission and call function for write data
     * @param permissionGrantedListener callback function for write
     */
    private fun validatePermissions(permissionGrantedListener: () -> Unit) {
        CheckAppPermmisions.checkPermission(activity, permissionGrantedListener, 300, Manifest.permission.WRITE_EXTERNAL_STORAGE , Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Write Network Response in file
     * @param response network response, its data [ByteArray] is the file content
     */
    private fun writeNetworkResponse(response: NetworkResponse) {
        try {
            // Takes the text after the first "=" in Content-Disposition, strips quotes and turns
            // ":" into "."; e.g. filename="a:b.pdf" gives a.b.pdf. With no header or no "=",
            // nothing is written and uri keeps its old value.
            val fileName = response.headers[StringConstants.HEADER_CONTENT_DISPOSITION]?.split("=")?.getOrNull(1)?.trim('"')?.replace(":","." ) ?: return
            val file = File(rootPath, File(fileName).name)
            // File(fileName).name drops any directory parts, and this check rejects names such as
            // ".." that would resolve outside rootPath.
            if (file.canonicalFile.parentFile != rootPath.canonicalFile) return
            FileOutputStream(file).use { it.write(response.data) }
            uri = FileProvider.getUriForFile(activity, "com.ralvovex.rcomovil", file)
        } catch (e: IOException) {
            Log.e(javaClass.simpleName, e.message, e)
        }
    }

    /**
     * Write String in file
     * @param content [String] text
     */
    private fun writeString(content: String) {
        val file = File(rootPath, "file_test.txt")
        // Always overwrites the same file, and an IOException here is not caught.
        FileOutputStream(file).use { it.write(content.toByteArray()) }
        uri = FileProvider.getUriForFile(activity, "com.ralvovex.rcomovil", file)
    }
}
