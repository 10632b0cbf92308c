/*
 * Writes a bitmap as a timestamped PNG and returns its absolute path.
 */
package com.jalvozo.mark.utils

import android.content.Context
import android.graphics.Bitmap
import java.io.File

object FileUtils {
    fun saveBitmap(context: Context, bitmap: Bitmap): String {
        // Prefers the app's external files directory and falls back to internal storage when that
        // is unavailable; use closes the stream even if compression throws.
        val file = File(context.getExternalFilesDir(null) ?: context.filesDir, "mark_${System.currentTimeMillis()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }
}
