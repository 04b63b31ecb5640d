package com.example.androidemptyproject.util

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

/**
 * Keeps a private copy of a picked or captured plant photo, so it outlives the source's grant.
 */
object PlantImageStorage {

    /**
     * Returns the copy's file uri string, or null when the source can't be read.
     */
    fun persistImage(context: Context, uri: Uri): String? {
        val dir = File(context.filesDir, "plant_images").apply { mkdirs() }
        val file = File(dir, "plant_${System.currentTimeMillis()}.jpg")
        return try {
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { src -> file.outputStream().use { src.copyTo(it) } }
            Uri.fromFile(file).toString()
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        }
    }
}
