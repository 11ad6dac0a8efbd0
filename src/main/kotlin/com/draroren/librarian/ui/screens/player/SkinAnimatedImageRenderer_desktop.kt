package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.draroren.librarian.ui.util.rememberLocalBytes

import io.github.aakira.napier.Napier

import kotlinx.coroutines.delay

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image as SkiaImage

/**
 * Desktop (Skiko) animated-image renderer. Decodes the asset bytes with a
 * Skiko {@link Codec} and steps its frames by hand on a timer, showing each
 * frame for its own {@code duration}. A still source paints the single
 * frame. Degrades to nothing if the codec can't be built.
 */
@Composable
fun SkinAnimatedImage(
    path: String,
    loop: Boolean,
    modifier: Modifier = Modifier,
) {
    val bytes = rememberLocalBytes(path) ?: return
    // A decode failure is logged and draws nothing rather than throwing.
    val codec = remember(bytes) {
        try {
            Codec.makeFromData(Data.makeFromBytes(bytes))
        } catch (e: Exception) {
            Napier.e("SkinAnimatedImage: failed to decode $path", e, tag = "SkinAnimatedImage")
            null
        }
    } ?: return
    val frame = remember(codec) { mutableStateOf<ImageBitmap?>(null) }
    // Restarts from frame 0 whenever the codec or loop flag changes.
    LaunchedEffect(codec, loop) {
        val count = codec.frameCount
        var index = 0
        while (true) {
            val bitmap = Bitmap()
            bitmap.allocPixels(codec.imageInfo)
            codec.readPixels(bitmap, index)
            val image = SkiaImage.makeFromBitmap(bitmap)
            frame.value = image.toComposeImageBitmap()
            image.close()
            bitmap.close()
            // A still image (one frame or fewer) is painted once and the effect ends.
            if (count <= 1) break
            // Frame durations are in milliseconds; a zero or negative duration still waits 1 ms,
            // so the loop never steps frames without pausing.
            delay(codec.getFrameInfo(index).duration.coerceAtLeast(1).toLong())
            index++
            if (index >= count) {
                // A non-looping animation stops here with the last frame still shown, since index
                // is only reset when looping.
                if (!loop) break
                index = 0
            }
        }
    }
    // Nothing is painted until the first frame has been decoded.
    frame.value?.let { current ->
        Image(bitmap = current, contentDescription = null, modifier = modifier.fillMaxSize())
    }
}
