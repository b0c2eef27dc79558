/*
 * Registers the app's file provider and holds attachment helpers: one reduces a name to a single
 * harmless path segment, the other copies bytes between content URIs off the main thread.
 */
package com.galdaren.androidclient.platform

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.galdaren.androidclient.R
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The manifest's provider for com.galdaren.androidclient.files, sharing the folders R.xml.file_paths names. */
class AttachmentFileProvider : FileProvider(R.xml.file_paths)

/**
 * Separators and control characters become '_', length is capped at 255, and blank, "." or ".."
 * yields "attachment"; " a/b " gives "a_b".
 */
internal fun safeAttachmentName(name: String): String = name
    .trim()
    .map { if (it == '/' || it == '\\' || it.isISOControl()) '_' else it }
    .joinToString("")
    .take(255)
    .ifBlank { "attachment" }
    .takeUnless { it == "." || it == ".." } ?: "attachment"

internal suspend fun saveAttachment(context: Context, source: Uri, destination: Uri) = withContext(Dispatchers.IO) {
    // Mode "wt" truncates the destination first; a null stream on either side becomes an
    // IOException.
    context.contentResolver.openInputStream(source)?.use { input ->
        context.contentResolver.openOutputStream(destination, "wt")?.use { output -> input.copyTo(output) }
            ?: throw IOException("The selected file cannot be written")
    } ?: throw IOException("Attachment is unavailable")
}
