package com.draroren.librarian.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter

import io.github.aakira.napier.Napier

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads cover art from local filesystem for desktop platform.
 * Looks for cover.jpg, cover.png, or any image file in the same directory as the audiobook file.
 */
@Composable
fun rememberDownloadedCoverPainter(contentPath: String?): Painter? {
    // A null or blank path returns null at once, and no load is started.
    if (contentPath.isNullOrBlank()) return null
    
    // Keyed on contentPath, so a new path starts at null instead of keeping the previous cover
    // while the new one loads.
    val painterState = remember(contentPath) { mutableStateOf<Painter?>(null) }
    
    LaunchedEffect(contentPath) {
        // File reads and image decoding run on the IO dispatcher, off the composition thread.
        val painter = withContext(Dispatchers.IO) {
            try {
                // Extract file path from contentPath (could be "file:///path/to/file.m4b" or "/path/to/file.m4b")
                val filePath = contentPath.removePrefix("file://")
                val audiobookFile = File(filePath)
                
                if (!audiobookFile.exists() || !audiobookFile.isFile) {
                    return@withContext null
                }
                
                // Look for cover art in the same directory
                val coverFile = findCoverArt(audiobookFile)
                if (coverFile != null && coverFile.exists()) {
                    val imageBytes = coverFile.readBytes()
                    val image = org.jetbrains.skia.Image.makeFromEncoded(imageBytes)
                    BitmapPainter(image.toComposeImageBitmap())
                } else {
                    null
                }
            } catch (e: Exception) {
                // Any failure, such as an unreadable file or bytes that can't be decoded, is
                // logged and gives no painter.
                Napier.e("Failed to load local cover art for $contentPath", e, tag = "LocalCoverPainter")
                null
            }
        }
        // The result stays null until this assignment, which triggers recomposition.
        painterState.value = painter
    }
    
    return painterState.value
}

/**
 * Returns the first existing match among fixed names in the audiobook's directory, else any image
 * there, else null.
 */
private fun findCoverArt(audiobookFile: File): File? {
    val directory = audiobookFile.parentFile ?: return null
    
    // Common cover art file names
    val commonNames = listOf(
        "cover.jpg", "cover.jpeg", "cover.png",
        "folder.jpg", "folder.jpeg", "folder.png",
        "${audiobookFile.nameWithoutExtension}.jpg",
        "${audiobookFile.nameWithoutExtension}.jpeg",
        "${audiobookFile.nameWithoutExtension}.png",
        "Cover.jpg", "Cover.jpeg", "Cover.png",
        "Folder.jpg", "Folder.jpeg", "Folder.png"
    )
    
    // First, check for common cover file names
    for (name in commonNames) {
        // Names are tried in list order, so cover.* beats folder.*, and both beat a file named
        // after the audiobook.
        val coverFile = File(directory, name)
        if (coverFile.exists() && coverFile.isFile) {
            return coverFile
        }
    }
    
    // If not found, search for any image file in the directory
    directory.listFiles()?.forEach { file ->
        if (file.isFile && file.extension.lowercase() in listOf("jpg", "jpeg", "png", "webp")) {
            // Takes the first image in listFiles order, which is not sorted. Only this fallback
            // accepts webp.
            return file
        }
    }
    
    return null
}
