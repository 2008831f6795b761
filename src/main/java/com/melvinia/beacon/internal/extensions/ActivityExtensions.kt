package com.melvinia.beacon.internal.extensions

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.melvinia.beacon.ui.R
import java.io.File

/** Request code of the system file picker opened by openFileSelector. */
const val FILE_SELECTOR_REQUEST_CODE = 1002

private const val BEACON_FOLDER = "beacon"

/** Opens the system picker for any openable file; the result comes back to onActivityResult. */
fun Activity.openFileSelector() {
    val intent = Intent(Intent.ACTION_GET_CONTENT)
        .setType("*/*")
        .addCategory(Intent.CATEGORY_OPENABLE)
    try {
        startActivityForResult(Intent.createChooser(intent, getString(R.string.beacon_choose_file)), FILE_SELECTOR_REQUEST_CODE)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, R.string.beacon_no_app_to_open, Toast.LENGTH_LONG).show()
    }
}

/** Shows the file in an app that can view it. */
fun Activity.openFileFromUri(uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, contentResolver.getType(uri))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, R.string.beacon_no_app_to_open, Toast.LENGTH_LONG).show()
    }
}

/** Up from a screen that is not the Beacon's first: back to the screen below it. */
fun Activity.handleUpFromSecondary() {
    finish()
}

fun Activity.getIntentStringExtra(key: String): String = intent.getStringExtra(key) ?: ""

/** The folder that holds local copies of picked attachments until a message is sent. */
fun File.beaconFolder(): File = File(this, BEACON_FOLDER)

/** Deletes the local attachment copies kept under this files directory. */
fun File.cleanUpBeaconFolder() {
    beaconFolder().deleteRecursively()
}
