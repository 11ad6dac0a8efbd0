package com.draroren.librarian.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import io.github.aakira.napier.Napier
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image
import org.jetbrains.skia.Surface
import org.jetbrains.skia.svg.SVGDOM

private const val SVG_TARGET_SIZE = 512

// LRU cache for loaded local images keyed by file path
private val desktopImageCache = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
    // The third constructor argument, true, orders entries by access, so each lookup moves a path
    // to the newest end. When a put brings the map to 201 entries, the least recently read path is
    // dropped.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > MAX_DESKTOP_CACHE_ENTRIES
}

private const val MAX_DESKTOP_CACHE_ENTRIES = 200

/**
 * Composable to load and remember a local image from file path on JVM/Desktop platform.
 *
 * Supports standard raster formats via Skia Image; SVG files are rendered
 * via SVGDOM onto a raster Surface.
 *
 * @param path Absolute file path to the image
 * @return ImageBitmap if successfully loaded, null otherwise
 */
@Composable
fun rememberLocalImage(path: String): ImageBitmap? {
    if (path.isBlank()) return null

    // Check cache first
    val cached = synchronized(desktopImageCache) { desktopImageCache[path] }
    // Keyed on path, so a new path starts from its own cached bitmap or null rather than the
    // previous image.
    var imageBitmap by remember(path) { mutableStateOf(cached) }

    // A cache hit returns before the effect, so no load is launched for it.
    if (cached != null) return cached

    LaunchedEffect(path) {
        val loaded = withContext(Dispatchers.IO) {
            try {
                // Strip file:// prefix if present for consistency
                val filePath = path.removePrefix("file://").removePrefix("file:")
                val file = File(filePath)
                if (file.exists()) {
                    val bytes = file.readBytes()
                    // The original path is tested here; the prefixes never change the extension.
                    val skiaImage = if (isSvgPath(path)) {
                        decodeSvgImage(bytes)
                    } else {
                        Image.makeFromEncoded(bytes)
                    }
                    skiaImage.toComposeImageBitmap()
                } else {
                    null
                }
            } catch (e: Exception) {
                Napier.e("Failed to load local image for $path", e, tag = "LocalImageLoader")
                null
            }
        }
        // Missing files and failed decodes are not cached, so a later composition with the same
        // path tries again.
        if (loaded != null) {
            synchronized(desktopImageCache) { desktopImageCache[path] = loaded }
        }
        imageBitmap = loaded
    }

    return imageBitmap
}

/** Check if a path or URL points to an SVG file. */
fun isSvgPath(path: String): Boolean {
    val pathWithoutQuery = path.substringBefore('?').substringBefore('#')
    return pathWithoutQuery.endsWith(".svg", ignoreCase = true)
}

/**
 * Decode an SVG byte array into a raster [Image] using Skia's SVGDOM.
 *
 * The SVG is rendered at [SVG_TARGET_SIZE] x [SVG_TARGET_SIZE] pixels.
 */
internal fun decodeSvgImage(bytes: ByteArray): Image {
    val svgData = Data.makeFromBytes(bytes)
    val dom = SVGDOM(svgData)
    dom.setContainerSize(SVG_TARGET_SIZE.toFloat(), SVG_TARGET_SIZE.toFloat())

    val surface = Surface.makeRasterN32Premul(SVG_TARGET_SIZE, SVG_TARGET_SIZE)
    dom.render(surface.canvas)
    return surface.makeImageSnapshot()
}
