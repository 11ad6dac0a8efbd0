/*
 * Encodes a Compose ImageBitmap as PNG bytes through Skia, and returns an empty array instead of
 * null when encoding yields no data.
 */
package com.draroren.librarian.ui.util

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

fun encodeImageBitmapToPng(bitmap: ImageBitmap): ByteArray {
    val image = Image.makeFromBitmap(bitmap.asSkiaBitmap())
    val data = image.encodeToData(EncodedImageFormat.PNG)
    return data?.bytes ?: ByteArray(0)
}
