package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.player2.BuiltInThemes
import com.draroren.librarian.domain.player2.DimensionConfig
import com.draroren.librarian.domain.player2.LayoutMode
import com.draroren.librarian.domain.player2.SkinManifest
import com.draroren.librarian.domain.player2.SkinTreeEditor
import com.draroren.librarian.domain.settings.ColorPalette
import com.draroren.librarian.ui.screens.player.createDefaultElementRenderers
import com.draroren.librarian.ui.screens.player.sampleSkinPreviewPlaybackState
import com.draroren.librarian.ui.screens.player.SkinRenderer
import com.draroren.librarian.ui.util.scaledToFit
import com.draroren.librarian.ui.util.encodeImageBitmapToPng
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal const val PORTRAIT_PREVIEW_FILE = "preview_portrait.png"
internal const val LANDSCAPE_PREVIEW_FILE = "preview_landscape.png"
internal const val DRIVE_PREVIEW_FILE = "preview_drive.png"

/**
 * The player-app modes a skin design must preview: portrait, landscape and, when there is anything
 * to render in the car modes, drive.
 */
internal fun modePreviewTargets(manifest: SkinManifest): List<ModePreviewTarget> =
    buildList {
        val dimensions = manifest.dimensions
        add(ModePreviewTarget(PORTRAIT_PREVIEW_FILE, isPortrait = true, isDriveMode = false, dimensions.portrait))
        add(ModePreviewTarget(LANDSCAPE_PREVIEW_FILE, isPortrait = false, isDriveMode = false, dimensions.landscape))
        // A drive mode only counts when its layout has at least one element.
        val hasDrivePortrait = SkinTreeEditor.elementsFor(manifest, LayoutMode.DRIVE_PORTRAIT).isNotEmpty()
        val hasDriveLandscape = SkinTreeEditor.elementsFor(manifest, LayoutMode.DRIVE_LANDSCAPE).isNotEmpty()
        when {
            // Drive portrait wins when both drive layouts have elements, so only one drive image
            // is ever produced, and no drive target exists when neither has any.
            hasDrivePortrait ->
                add(
                    ModePreviewTarget(
                        DRIVE_PREVIEW_FILE, isPortrait = true, isDriveMode = true,
                        dimensions.drivePortrait ?: dimensions.portrait,
                    ),
                )
            hasDriveLandscape ->
                add(
                    ModePreviewTarget(
                        DRIVE_PREVIEW_FILE, isPortrait = false, isDriveMode = true,
                        dimensions.driveLandscape ?: dimensions.landscape,
                    ),
                )
        }
    }

/** Fixes the preview to the mode's exact width and height in dp, regardless of incoming constraints. */
internal fun Modifier.modePreviewSize(dimensions: DimensionConfig): Modifier =
    requiredSize(dimensions.width.dp, dimensions.height.dp)

/**
 * Renders [manifest] for each of [targets] (see [modePreviewTargets]) at player-app size using the
 * exact skin renderer the player uses, encodes each image, and hands them to [onCaptured].
 */
@Composable
internal fun ModePreviewCapture(
    manifest: SkinManifest,
    installPath: String?,
    targets: List<ModePreviewTarget>,
    onCaptured: (Map<String, ByteArray>) -> Unit,
) {
    val isDark = isSystemInDarkTheme()
    // Recomputed when the manifest or the system dark setting changes, which also rebuilds the
    // renderer below.
    val customTheme =
        remember(manifest, isDark) {
            BuiltInThemes.resolveActiveTheme(
                palette = ColorPalette.SKIN_DEFAULTS,
                skin = manifest,
                isSystemDarkTheme = isDark,
            )
        }
    val skinRenderer =
        remember(customTheme) {
            SkinRenderer(elementRenderers = createDefaultElementRenderers(customTheme), theme = customTheme)
        }
    // Unkeyed, so every mode renders the same sample playback state.
    val playbackState = remember { sampleSkinPreviewPlaybackState() }
    // One layer per target, kept index-aligned with targets so the capture loop can read layers[i]
    // for target i.
    val layers = targets.map { rememberGraphicsLayer() }

    targets.forEachIndexed { i, target ->
        val layer = layers[i]
        Box(
            modifier =
                Modifier
                    .modePreviewSize(target.dimensions)
                    .drawWithContent {
                        // Record the render into the layer AND draw it through so it stays
                        // visible exactly as it gets caught.
                        layer.record { this@drawWithContent.drawContent() }
                        drawLayer(layer)
                    },
        ) {
            skinRenderer.RenderSkin(
                manifest = manifest,
                isPortrait = target.isPortrait,
                playbackState = playbackState,
                onAction = { /* preview is read-only */ },
                modifier = Modifier.fillMaxSize(),
                skinInstallPath = installPath,
                isDriveMode = target.isDriveMode,
            )
        }
    }

    // Keyed on targets, so a new target list restarts the wait and captures again.
    LaunchedEffect(targets) {
        // Wait a few frames plus a settle delay so images have loaded before anything is caught.
        repeat(FRAMES_BEFORE_CAPTURE) { withFrameNanos { } }
        delay(IMAGE_SETTLE_MS)
        // A target whose capture fails is dropped rather than failing the whole batch, so the map
        // may lack some file names or be empty.
        val captured =
            targets.mapIndexedNotNull { i, target ->
                capturePng(layers[i])?.let { target.fileName to it }
            }.toMap()
        // Called once per targets value, even when nothing was captured.
        onCaptured(captured)
    }
}

/**
 * Any failure in reading, scaling or encoding, other than cancellation, becomes null so the
 * other targets still get captured.
 */
private suspend fun capturePng(layer: GraphicsLayer): ByteArray? =
    runCatching { encodeImageBitmapToPng(layer.toImageBitmap().scaledToFit()) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrNull()

/**
 * Frames waited before the settle delay starts.
 */
private const val FRAMES_BEFORE_CAPTURE = 4

/** Extra wait for images that arrive after the first frames. */
private const val IMAGE_SETTLE_MS = 600L
