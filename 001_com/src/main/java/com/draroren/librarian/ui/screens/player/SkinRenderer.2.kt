package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.GradientDefinition
import com.draroren.librarian.domain.player2.SkinElement
import com.draroren.librarian.domain.player2.SkinLayouts
import com.draroren.librarian.domain.player2.SkinManifest
import com.draroren.librarian.domain.player2.isSkinBackgroundElement
import com.draroren.librarian.domain.settings.PlayerBackgroundOverride
import com.draroren.librarian.ui.util.rememberLocalImage
import com.seiko.imageloader.rememberImagePainter
import kotlin.math.abs

/**
 * Lays out the background layers and the skin's elements for the player screen.
 */
class SkinRenderer(
    private val elementRenderers: Map<String, ElementRenderer>,
    private val theme: ColorTheme? = null
) {

    @Composable
    fun RenderSkin(
        manifest: SkinManifest,
        isPortrait: Boolean,
        playbackState: PlaybackState,
        onAction: (String) -> Unit,
        modifier: Modifier = Modifier,
        skinInstallPath: String? = null,
        isDriveMode: Boolean = false,
        // Per-profile background overrides
        customBackgroundColor: String? = null,
        customBackgroundImage: String? = null,
        customBackgroundGradient: GradientDefinition? = null,
        customBackgroundImageOpacity: Float = 1.0f,
        customBackgroundImageBackgroundColor: String? = null,
        customBackgroundImageBlurRadius: Int = 0,
        customBackgroundImageLightenDarken: Float = 0f,
        // Per-skin customizable background; takes precedence over the params above when set
        customBackgroundOverride: PlayerBackgroundOverride? = null,
        elementOverrides: Map<String, @Composable (SkinElement) -> Unit> = emptyMap(),
        onElementBounds: ((typeId: List<String>, bounds: Rect) -> Unit)? = null,
        // Per-screen layout override.
        // When non-null, used instead of manifest.layout for element rendering.
        activeScreenLayout: SkinLayouts? = null
    ) {
        // Only the elements come from activeScreenLayout. The skin dimensions below are still read
        // from manifest.dimensions.
        val layout = activeScreenLayout ?: manifest.layout

        // Resolve effective background values: per-skin override first, then the custom parameters
        val resolvedBgColor = customBackgroundOverride?.let {
            // A mode that doesn't match ("image" when reading the color, say) yields null here, so
            // the matching profile parameter is used instead. A profile color can therefore still
            // show under a per-skin image.
            if (it.mode == "color") it.color else null
        } ?: customBackgroundColor
        val resolvedBgGradient = customBackgroundOverride?.let {
            if (it.mode == "gradient") it.gradient else null
        } ?: customBackgroundGradient
        val resolvedBgImage = customBackgroundOverride?.let {
            if (it.mode == "image") it.image else null
        } ?: customBackgroundImage
        // Unlike the three values above, these image settings take the override's value whenever
        // it is non-null, whatever its mode.
        val resolvedBgImageOpacity = customBackgroundOverride?.imageOpacity ?: customBackgroundImageOpacity
        val resolvedBgImageBackgroundColor = customBackgroundOverride?.imageBackgroundColor ?: customBackgroundImageBackgroundColor
        val resolvedBgImageBlurRadius = customBackgroundOverride?.imageBlurRadius ?: customBackgroundImageBlurRadius
        val resolvedBgImageLightenDarken = customBackgroundOverride?.imageLightenDarken ?: customBackgroundImageLightenDarken

        // Absolute, file: and content: paths and http(s) URLs are used as-is;
        // anything else is relative to the skin install directory
        val resolvedBgImagePath = resolvedBgImage?.let { bgImagePath ->
            when {
                bgImagePath.startsWith("/") ||
                bgImagePath.startsWith("file:") ||
                bgImagePath.startsWith("content:") -> bgImagePath

                bgImagePath.startsWith("http://") ||
                bgImagePath.startsWith("https://") -> bgImagePath

                // A relative path with no install path is kept as-is. It is then not treated as
                // local and goes through the image loader.
                skinInstallPath != null -> "$skinInstallPath/$bgImagePath"
                else -> bgImagePath
            }
        }
        val isLocalBg = resolvedBgImagePath != null && (resolvedBgImagePath.startsWith("/") ||
                        resolvedBgImagePath.startsWith("file:") ||
                        resolvedBgImagePath.startsWith("content:"))
        // This is called on every composition so the composable call order stays the same. Its
        // result is only used when isLocalBg is true.
        val localBgBitmap = rememberLocalImage(if (isLocalBg) resolvedBgImagePath!! else "")

        // Select orientation- and drive-aware elements, falling back to the normal variants.
        val rawElementsAndDimensions = when {
            // The layout and dimension fallbacks are independent. A skin can have drive elements
            // but normal dimensions, or the other way round.
            isDriveMode && isPortrait -> (layout.drivePortrait ?: layout.portrait) to (manifest.dimensions.drivePortrait ?: manifest.dimensions.portrait)
            isDriveMode && !isPortrait -> (layout.driveLandscape ?: layout.landscape) to (manifest.dimensions.driveLandscape ?: manifest.dimensions.landscape)
            !isDriveMode && isPortrait -> layout.portrait to manifest.dimensions.portrait
            else -> layout.landscape to manifest.dimensions.landscape
        }
        val (rawElements, skinDims) = rawElementsAndDimensions
        val baseDimensions = usableSkinDimensions(skinDims, isPortrait)

        val density = LocalDensity.current
        // This stays null until the first measure. Nothing inside is composed before then.
        var currentContainerSize by remember { mutableStateOf<IntSize?>(null) }

        Box(
            modifier = modifier.onSizeChanged { size ->
                currentContainerSize = size
            }
        ) {
            currentContainerSize?.let { containerSize ->
                // Calculate scaling factors to fit skin dimensions in container
                val containerWidthDp = with(density) { containerSize.width.toDp().value }
                val containerHeightDp = with(density) { containerSize.height.toDp().value }

                // Independent scale factors so the skin fills the container
                val scaleX = containerWidthDp / baseDimensions.width
                // The two axes scale separately, so the aspect ratio is not kept. For example, a
                // 400x800 skin in a 360x780 dp container gives scaleX 0.9 and scaleY 0.975.
                val scaleY = containerHeightDp / baseDimensions.height

                // Rendered skin size
                val finalWidth = baseDimensions.width * scaleX
                // This equals the container size in dp. In the example above it is 360x780.
                val finalHeight = baseDimensions.height * scaleY

                // No offset - elements fill entire container
                val offsetX = 0f
                val offsetY = 0f

                // Root coordinates, used for reporting element bounds
                val rootCoordinatesRef = remember { mutableStateOf<LayoutCoordinates?>(null) }

                // requiredSize forces the exact skin size even if the parent's constraints differ.
                Box(
                    modifier = Modifier
                        .offset(
                            x = offsetX.dp,
                            y = offsetY.dp
                        )
                        .requiredSize(
                            width = finalWidth.dp,
                            height = finalHeight.dp
                        )
                        .then(
                            if (onElementBounds != null) {
                                // Coordinates are only tracked when someone listens for element
                                // bounds.
                                Modifier.onGloballyPositioned { rootCoordinatesRef.value = it }
                            } else {
                                Modifier
                            }
                        )
                ) {
                    // Background color
                    resolvedBgColor?.let { bgColor ->
                        Box(
                            modifier = Modifier
                                .requiredSize(finalWidth.dp, finalHeight.dp)
                                .background(parseColor(bgColor))
                        )
                    }

                    // Background gradient
                    resolvedBgGradient?.let { gradient ->
                        BoxWithConstraints(
                            modifier = Modifier
                                .requiredSize(finalWidth.dp, finalHeight.dp)
                        ) {
                            renderGradientBackground(finalWidth, finalHeight, gradient, density, playbackState, this)
                        }
                    }

                    // Background image (local or remote)
                    resolvedBgImagePath?.let { resolvedPath ->
                        // Background image with optional blur, opacity, and backing color
                        Box(
                            modifier = Modifier
                                .requiredSize(finalWidth.dp, finalHeight.dp)
                                .background(parseColor(resolvedBgImageBackgroundColor ?: "#000000"))
                        ) {
                            // Blur is applied before alpha. A radius of 0 or less skips the blur
                            // modifier entirely.
                            val imageModifier = Modifier
                                .fillMaxSize()
                                .then(
                                    if (resolvedBgImageBlurRadius > 0) Modifier.blur(resolvedBgImageBlurRadius.dp)
                                    else Modifier
                                )
                                .alpha(resolvedBgImageOpacity)

                            // Local images are drawn from the preloaded bitmap,
                            // remote images go through the image loader
                            if (isLocalBg && localBgBitmap != null) {
                                // If a local bitmap hasn't loaded (null), no image is drawn and
                                // only the backing color shows.
                                Image(
                                    bitmap = localBgBitmap,
                                    contentDescription = null,
                                    modifier = imageModifier,
                                    contentScale = ContentScale.Crop
                                )
                            } else if (!isLocalBg) {
                                // Remote URLs and unresolved relative paths are loaded here.
                                val painter = rememberImagePainter(resolvedPath)
                                Image(
                                    painter = painter,
                                    contentDescription = null,
                                    modifier = imageModifier,
                                    contentScale = ContentScale.Crop
                                )
                            }

                            // Lighten/Darken overlay
                            if (resolvedBgImageLightenDarken != 0f) {
                                // Negative values darken and positive values lighten, with the
                                // magnitude clamped to 1. For example, -0.3 gives black at 30%
                                // alpha and 2.0 gives opaque white. The overlay is not blurred or
                                // faded by imageModifier.
                                val overlayColor = if (resolvedBgImageLightenDarken < 0f) {
                                    Color.Black.copy(alpha = abs(resolvedBgImageLightenDarken).coerceIn(0f, 1f))
                                } else {
                                    Color.White.copy(alpha = resolvedBgImageLightenDarken.coerceIn(0f, 1f))
                                }
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(overlayColor)
                                )
                            }
                        }
                    }

                    // Resolve animation definitions with installPath for local asset loading
                    val animations = manifest.animations
                    // Path resolution reruns only when the animations or the install path change.
                    val resolvedAnimations = remember(animations, skinInstallPath) {
                        if (skinInstallPath != null) {
                            resolveAnimationAssetPaths(animations, skinInstallPath)
                        } else {
                            animations
                        }
                    }

                    // Render all elements with scaling applied
                    val hasSkinBackground = resolvedBgGradient != null || resolvedBgImage != null || resolvedBgColor != null
                    val isThemeDark = theme?.colors?.isDark
                    val resolvedElements = remember(rawElements, skinInstallPath, hasSkinBackground, isThemeDark) {
                        // When any resolved background exists, the skin's own background elements
                        // are dropped so two backgrounds are not stacked.
                        val filteredElements = if (hasSkinBackground) {
                            // Skip elements whose only purpose is to render a background.
                            // Background is handled by SkinRenderer's background Boxes, not the element pipeline.
                            rawElements.filter { !isSkinBackgroundElement(it) }
                        } else {
                            rawElements
                        }
                        if (skinInstallPath != null) {
                            filteredElements.map { element ->
                                resolveAssetPaths(element, skinInstallPath)
                            }
                        } else {
                            filteredElements
                        }
                    }

                    // Elements are composed after the background boxes, so they draw on top of
                    // them. Later elements draw over earlier ones.
                    resolvedElements.forEach { element ->
                        val getRootCoords: () -> LayoutCoordinates? = { rootCoordinatesRef.value }

                        // rootCoordinates is passed as a lambda because onGloballyPositioned fills
                        // the ref after layout. Calling the lambda reads the current value at
                        // report time.
                        RenderElement(
                            element = element,
                            playbackState = playbackState,
                            onAction = onAction,
                            scaleX = scaleX,
                            scaleY = scaleY,
                            containerHeight = containerHeightDp,
                            skinBaseHeight = baseDimensions.height,
                            skinBaseWidth = baseDimensions.width,
                            skinInstallPath = skinInstallPath,
                            overrideContent = elementOverrides[element.type],
                            onElementBounds = onElementBounds,
                            rootCoordinates = getRootCoords,
                            resolvedAnimations = resolvedAnimations,
                        )
                    }
                }
            }
        }
    }

    /**
     * Parse hex color string to Compose Color
     * Supports: #RRGGBB, #AARRGGBB, RRGGBB, AARRGGBB formats
     */
    private fun parseColor(hex: String): Color {
        // Six hex digits get full alpha: "#1E88E5" becomes 0xFF1E88E5. Any other length is used
        // as-is, so eight digits are read as AARRGGBB and "#80FF0000" is half-transparent red.
        // Non-hex input falls back to black.
        return try {
            val cleanHex = hex.removePrefix("#")
            val colorLong = cleanHex.toLong(16)
            val fullColor = if (cleanHex.length == 6) {
                0xFF000000L or colorLong  // Add full alpha for RGB format
            } else {
                colorLong  // Use as-is for ARGB format
            }
            Color(fullColor)
        } catch (_: Exception) {
            // Fallback to black if parsing fails
            Color.Black
        }
    }

    /**
     * Apply backgroundColorAlpha override from themeable properties to a parsed background color.
     * If the property is absent, returns the color unchanged.
     */
    private fun applyBackgroundAlphaOverride(
        color: Color?,
        themeableProperties: Map<String, String>?
    ): Color? {
        if (color == null) return null
        // A missing map, missing key or unparseable value leaves the color unchanged. Parsed
        // values are clamped, so "1.5" becomes 1.0.
        val alphaStr = themeableProperties?.get("backgroundColorAlpha") ?: return color
        val alpha = alphaStr.toFloatOrNull()?.coerceIn(0f, 1f) ?: return color
        return color.copy(alpha = alpha)
    }
}
