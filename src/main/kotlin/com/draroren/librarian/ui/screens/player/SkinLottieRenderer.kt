/*
 * Reads a local file by path, parses its bytes as Lottie JSON, animates the composition's progress
 * once or repeatedly at the given speed, and draws the result as a full-size image.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.draroren.librarian.ui.util.rememberLocalBytes
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter

@Composable
fun SkinLottieAnimation(
    path: String,
    loop: Boolean,
    speed: Float,
    modifier: Modifier = Modifier,
) {
    // If rememberLocalBytes yields null, this composable emits nothing.
    val bytes = rememberLocalBytes(path) ?: return
    val composition by rememberLottieComposition {
        LottieCompositionSpec.JsonString(bytes.decodeToString())
    }
    val progress by animateLottieCompositionAsState(
        composition = composition,
        iterations = if (loop) Int.MAX_VALUE else 1,
        speed = speed,
    )
    Image(
        painter = rememberLottiePainter(
            composition = composition,
            progress = { progress },
        ),
        contentDescription = null,
        modifier = modifier.fillMaxSize(),
    )
}
