package com.selvolio.android.data

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * This installation's device id: a random UUID written to a file on first use and read back
 * from then on, so it stays the same until the app's data is cleared.
 */
class Installation private constructor(private val file: File) {

    fun id(): String = synchronized(Installation::class.java) {
        if (!file.exists()) {
            file.writeText(UUID.randomUUID().toString())
        }
        file.readText().trim()
    }

    companion object {
        private const val FILE_NAME = "INSTALLATION"

        fun getInstance(context: Context): Installation =
            Installation(File(context.applicationContext.filesDir, FILE_NAME))
    }
}
