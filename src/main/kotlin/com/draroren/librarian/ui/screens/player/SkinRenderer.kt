package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.Density
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.draroren.librarian.domain.player2.AnchorPosition
import com.draroren.librarian.domain.player2.AnimationDefinition
import com.draroren.librarian.domain.player2.AnimationTrigger
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.DimensionConfig
import com.draroren.librarian.domain.player2.FlexibleInt
import com.draroren.librarian.domain.player2.GradientDefinition
import com.draroren.librarian.domain.player2.SkinDimensions
import com.draroren.librarian.domain.player2.SkinElement
import com.draroren.librarian.domain.player2.SkinLayouts
import com.draroren.librarian.domain.player2.SkinManifest
import com.draroren.librarian.domain.player2.isSkinBackgroundElement
import com.draroren.librarian.domain.settings.PlayerBackgroundOverride
import com.draroren.librarian.ui.util.rememberLocalImage
import com.seiko.imageloader.rememberImagePainter
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/** Light colors, used on dark backgrounds. */
private val DEBUG_PALETTE_LIGHT = listOf(
    Color(0xFFFF9999), // light red
    Color(0xFFFFCC88), // light orange
    Color(0xFF99FF99), // light green
    Color(0xFF88FFEE), // light aqua
    Color(0xFF99CCFF), // light blue
    Color(0xFFCC99FF), // light purple
    Color(0xFFFF99EE), // light pink
    Color(0xFFFFFF88), // light yellow
    Color(0xFFAAFFAA), // pale green
    Color(0xFFFFBB88)  // light peach
)

/** Dark colors, used on light backgrounds. */
private val DEBUG_PALETTE_DARK = listOf(
    Color(0xFFCC1100), // deep red
    Color(0xFFBB6600), // deep orange
    Color(0xFF006600), // deep green
    Color(0xFF006677), // deep teal
    Color(0xFF0044BB), // deep blue
    Color(0xFF550099), // deep purple
    Color(0xFFAA0055), // deep crimson
    Color(0xFF887700), // olive
    Color(0xFF004444), // dark teal
    Color(0xFF662200)  // brown
)

/** Evaluates a manifest binding string against live player state. */
fun resolveBindingCondition(binding: String, playbackState: PlaybackState): Boolean = when (binding) {
    "isPlaying" -> playbackState.isPlaying
    "sleepTimerActive" -> playbackState.sleepTimerActive
    "!isPlaying" -> !playbackState.isPlaying
    "!sleepTimerActive" -> !playbackState.sleepTimerActive
    else -> true
}

/**
 * Returns [declared] if it has positive width/height, otherwise returns the
 * default [DimensionConfig] for the requested orientation.
 */
fun usableSkinDimensions(declared: DimensionConfig, isPortrait: Boolean): DimensionConfig = when {
    // Both sides must be positive; zero or negative in either falls back to the defaults.
    declared.width > 0 && declared.height > 0 -> declared
    isPortrait -> SkinDimensions().portrait
    else -> SkinDimensions().landscape
}

/**
 * Picks a debug tint for an element so it stays readable against its parent's background.
 */
private fun debugColorForElement(elementId: String, parentBackground: Color?): Color {
    // The same id always gives the same slot; both palettes hold 10 colors, so one index serves
    // either.
    val index = abs(elementId.hashCode()) % DEBUG_PALETTE_LIGHT.size
    val luminance = if (parentBackground != null) {
        // Weighted sum of the 0..1 channels: pure white gives 1.0, pure red 0.2126.
        0.2126f * parentBackground.red + 0.7152f * parentBackground.green + 0.0722f * parentBackground.blue
    } else {
        // Above the 0.25 cutoff, so the dark palette is used.
        0.5f // assume light if no parent
    }
    // Only quite dark parents get light colors; mid gray (0.5) still gets a dark one.
    return if (luminance < 0.25f) DEBUG_PALETTE_LIGHT[index] else DEBUG_PALETTE_DARK[index]
}

/**
 * Resolves whether an element should render. Bound elements follow the
 * playback state; unbound elements use their declared visibility.
 */
internal fun isElementVisible(
    element: SkinElement,
    playbackState: PlaybackState
): Boolean {
    val visibleBinding = element.visibleBinding
    // A binding overrides the declared visibility; binding strings it does not recognize resolve
    // to true.
    if (visibleBinding != null) {
        return resolveBindingCondition(visibleBinding, playbackState)
    }
    return element.visible
}

/**
 * Lays out the background layers and the skin's elements for the player screen, rendering each
 * element recursively with the renderer registered for its type string.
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
        val (rawElements, skinDims) = when {
            // The layout and dimension fallbacks are independent. A skin can have drive elements
            // but normal dimensions, or the other way round.
            isDriveMode && isPortrait -> (layout.drivePortrait ?: layout.portrait) to (manifest.dimensions.drivePortrait ?: manifest.dimensions.portrait)
            isDriveMode && !isPortrait -> (layout.driveLandscape ?: layout.landscape) to (manifest.dimensions.driveLandscape ?: manifest.dimensions.landscape)
            !isDriveMode && isPortrait -> layout.portrait to manifest.dimensions.portrait
            else -> layout.landscape to manifest.dimensions.landscape
        }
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
                    val isThemeDark = theme?.colors?.isDark()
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
                            skinHeight = baseDimensions.height,
                            skinWidth = baseDimensions.width,
                            skinInstallPath = skinInstallPath,
                            overrideContent = elementOverrides[element.type],
                            onElementBounds = onElementBounds,
                            rootCoordinatesProvider = { rootCoordinatesRef.value },
                            animations = resolvedAnimations,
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



    @Composable
    private fun RenderElement(
        element: SkinElement,
        playbackState: PlaybackState,
        onAction: (String) -> Unit,
        scaleX: Float,
        scaleY: Float,
        containerHeight: Float,
        skinHeight: Int,
        skinWidth: Int,
        parentOffsetX: Float = 0f,
        parentOffsetY: Float = 0f,
        skinInstallPath: String? = null,
        overrideContent: @Composable ((SkinElement) -> Unit)? = null,
        parentBackground: Color? = null,
        inDebugMode: Boolean = false,
        path: List<String> = emptyList(),
        onElementBounds: ((List<String>, Rect) -> Unit)? = null,
        rootCoordinatesProvider: () -> LayoutCoordinates? = remember { { null } },
        animations: Map<String, AnimationDefinition> = emptyMap()
    ) {
        // A visibility binding, when present, overrides the static `visible` flag.
        val visible = element.visibleBinding?.let { resolveBindingCondition(it, playbackState) }
            ?: element.visible
        val elementAnimation = animations[element.id]
        var animatedTransform = AnimatedTransform()
        // Keyed by element.id, so the overlay and press state reset when the element's id changes.
        val mediaOverlayState = remember(element.id) { mutableStateOf<AnimationTrigger?>(null) }
        val mediaOverlay by mediaOverlayState
        val isPressedState = remember(element.id) { mutableStateOf(false) }
        var isPressed by isPressedState

        if (elementAnimation == null) {
            // Only non-animated elements return here when hidden. Animated ones must keep running
            // their effects so a hide can still play its exit.
            if (!visible) return
        } else {
            // Animation controller, only created for animated elements.
            val animController = remember(element.id) { SkinAnimationController() }
            // The state binding only counts while its condition holds.
            val effectiveStateKey = element.stateBinding
                ?.takeIf { resolveBindingCondition(it, playbackState) }

            // `contentShown` lags the raw `visible` so an onHide animation can finish
            // before the content is removed.
            val contentShownState = remember(element.id) { mutableStateOf(visible) }
            val contentShown by contentShownState
            val visibilitySeen = remember(element.id) { mutableStateOf(false) }
            LaunchedEffect(visible) {
                runVisibilityTrigger(visible, elementAnimation, visibilitySeen, contentShownState, animController, mediaOverlayState)
            }

            // The first run of each effect only records the initial value.
            val pressSeen = remember(element.id) { mutableStateOf(false) }
            LaunchedEffect(isPressed) {
                runPressTrigger(elementAnimation, pressSeen, isPressedState, animController, mediaOverlayState)
            }

            val stateKeySeen = remember(element.id) { mutableStateOf(false) }
            LaunchedEffect(effectiveStateKey) {
                runStateTrigger(effectiveStateKey, stateKeySeen, elementAnimation, animController, mediaOverlayState)
            }

            if (!contentShown) {
                return
            }

            // A media-engine idle animation is drawn as an overlay instead of a transform.
            val idleMedia = elementAnimation.idle?.takeIf { isMediaEngine(it) }
            // A non-media idle animation replaces the controller's transform entirely; press,
            // release and state transforms are not applied while it exists.
            animatedTransform = if (idleMedia == null) {
                elementAnimation.idle?.let { rememberIdleTransform(it) } ?: animController.transform
            } else {
                AnimatedTransform()
            }
        }
        // A media trigger set by a press, state or visibility change takes precedence over a media
        // idle animation.
        val mediaOverlayTrigger = mediaOverlay
            ?: elementAnimation?.idle?.takeIf { isMediaEngine(it) }
        val contentAnimation = element.contentAnimation
        val renderer = elementRenderers[element.type]
        // With no renderer, override or content animation, the element returns here, and a
        // container's children are not drawn either.
        if (renderer == null && overrideContent == null && contentAnimation == null) {
            return
        }

        // The skin's anchor point in scaled units. Example: CENTER with skinWidth 400 and scaleX
        // 1.5 gives 300.
        val anchorOffsetX = when (AnchorPosition.fromString(element.anchor)) {
            AnchorPosition.TOP_LEFT, AnchorPosition.CENTER_LEFT, AnchorPosition.BOTTOM_LEFT -> 0f
            AnchorPosition.TOP_CENTER, AnchorPosition.CENTER, AnchorPosition.BOTTOM_CENTER -> skinWidth * scaleX / 2
            AnchorPosition.TOP_RIGHT, AnchorPosition.CENTER_RIGHT, AnchorPosition.BOTTOM_RIGHT -> skinWidth * scaleX
        }

        val anchorOffsetY = when (AnchorPosition.fromString(element.anchor)) {
            AnchorPosition.TOP_LEFT, AnchorPosition.TOP_CENTER, AnchorPosition.TOP_RIGHT -> 0f
            AnchorPosition.CENTER_LEFT, AnchorPosition.CENTER, AnchorPosition.CENTER_RIGHT -> skinHeight * scaleY / 2
            AnchorPosition.BOTTOM_LEFT, AnchorPosition.BOTTOM_CENTER, AnchorPosition.BOTTOM_RIGHT -> skinHeight * scaleY
        }

        // When positionMode="center", the anchor is the element's center, so the element
        // is offset by half its size instead of by the anchor-based offset.
        val positionModeIsCenter = element.positionMode?.equals(
            "center",
            ignoreCase = true
        ) == true

        // Aspect-ratio elements and arc containers in center mode are scaled uniformly
        // with min(scaleX, scaleY).
        val isUniformScaleArcContainer =
            positionModeIsCenter && element.type == "container" &&
                element.layoutDirection == "arc" && element.arcRadius != null

        // Uniform scaling uses the smaller axis. Example: scaleX 2, scaleY 1.5 gives 1.5 on both
        // axes.
        val aspectScaleFactorX =
            if (positionModeIsCenter && element.aspectRatio != null ||
                isUniformScaleArcContainer
            ) {
                min(scaleX, scaleY)
            } else {
                scaleX
            }

        val aspectScaleFactorY =
            if (positionModeIsCenter && element.aspectRatio != null ||
                isUniformScaleArcContainer
            ) {
                min(scaleX, scaleY)
            } else {
                scaleY
            }

        val actualDimensions = remember(element, skinWidth, skinHeight, aspectScaleFactorX, aspectScaleFactorY) {
            LayoutCalculator.calculateDimensions(element, skinWidth, skinHeight, aspectScaleFactorX, aspectScaleFactorY)
        }
        val referenceDimensions = remember(element, skinWidth, skinHeight) {
            LayoutCalculator.calculateReferenceDimensions(element, skinWidth, skinHeight)
        }
        val actualWidth = actualDimensions.width
        val actualHeight = actualDimensions.height

        val width = actualWidth * aspectScaleFactorX
        val height = actualHeight * aspectScaleFactorY

        // Calculate position with proper anchor origin and base offsets
        // In center mode, position directly from the anchor point
        val elementAnchorOffsetX = if (positionModeIsCenter) {
            -width / 2f
        } else {
            when (AnchorPosition.fromString(element.anchor)) {
                AnchorPosition.TOP_LEFT, AnchorPosition.CENTER_LEFT, AnchorPosition.BOTTOM_LEFT ->
                    0f

                AnchorPosition.TOP_CENTER, AnchorPosition.CENTER, AnchorPosition.BOTTOM_CENTER ->
                    -actualWidth * aspectScaleFactorX / 2

                AnchorPosition.TOP_RIGHT, AnchorPosition.CENTER_RIGHT, AnchorPosition.BOTTOM_RIGHT ->
                    -actualWidth * aspectScaleFactorX
            }
        }

        val elementAnchorOffsetY = if (positionModeIsCenter) {
            -height / 2f
        } else {
            when (AnchorPosition.fromString(element.anchor)) {
                AnchorPosition.TOP_LEFT, AnchorPosition.TOP_CENTER, AnchorPosition.TOP_RIGHT ->
                    0f

                AnchorPosition.CENTER_LEFT, AnchorPosition.CENTER, AnchorPosition.CENTER_RIGHT ->
                    -actualHeight * aspectScaleFactorY / 2

                AnchorPosition.BOTTOM_LEFT, AnchorPosition.BOTTOM_CENTER, AnchorPosition.BOTTOM_RIGHT ->
                    -actualHeight * aspectScaleFactorY
            }
        }

        // In center mode the element's own length is passed as 0, since the half-size shift
        // already comes from elementAnchorOffsetX.
        val lengthForX =
            if (positionModeIsCenter) 0 else actualWidth // Represents the length along the X-axis for positioning
        val lengthForY =
            if (positionModeIsCenter) 0 else actualHeight // Represents the length along the Y-axis for positioning

        val actualX = remember(element.x, skinWidth, lengthForX) {
            LayoutCalculator.calculatePosition(
                element.x,
                skinWidth,
                lengthForX
            )
        }
        val actualY = remember(element.y, skinHeight, lengthForY) {
            LayoutCalculator.calculatePosition(
                element.y,
                skinHeight,
                lengthForY
            )
        }

        // When the rendered size differs from the layout reference size, shift the
        // element by half the difference so it stays centered on the reference box.
        val referenceWidthSized = referenceDimensions.width * aspectScaleFactorX
        val referenceHeightSized = referenceDimensions.height * aspectScaleFactorY
        // Example: reference width 100, rendered width 80 gives a shift of 10.
        val aspectXAdjust = if (positionModeIsCenter) 0f else ((referenceWidthSized - width) / 2f)
        val aspectYAdjust = if (positionModeIsCenter) 0f else ((referenceHeightSized - height) / 2f)

        // Element x, y and offsets are in skin units and are scaled here. Anchor terms and the
        // aspect shift are already scaled.
        val xOffset =
            parentOffsetX + anchorOffsetX + elementAnchorOffsetX + (actualX * scaleX) + (element.offsetX * scaleX) + aspectXAdjust
        val yOffset =
            parentOffsetY + anchorOffsetY + elementAnchorOffsetY + (actualY * scaleY) + (element.offsetY * scaleY) + aspectYAdjust
        // Publishes this element's global bounds, keyed by its full id path, when a
        // bounds callback is given; otherwise no modifier is added.
        val elementPath = path + element.id
        val boundsModifier =
            if (onElementBounds != null) {
                // Nothing is published while rootCoordinatesProvider returns null.
                Modifier.onGloballyPositioned { coords ->
                    rootCoordinatesProvider()?.let { root ->
                        val bounds = Rect(
                            offset = root.localPositionOf(
                                coords,
                                Offset.Zero
                            ),
                            size = coords.size.toSize()
                        )
                        onElementBounds(elementPath, bounds)
                    }
                }
            } else {
                Modifier
            }

        // requiredSize ignores the parent's constraints, so an element is not clamped to its
        // container's size.
        val modifier = Modifier
            .offset(xOffset.dp, yOffset.dp)
            .requiredSize(width.dp, height.dp)
            .then(boundsModifier)
            .then(
                if (elementAnimation != null && (elementAnimation.onPress != null || elementAnimation.onRelease != null)) {
                    // Keyed by element.id, so the gesture loop restarts only when the id changes.
                    // `requireUnconsumed = false` lets a press count even if a child consumed the
                    // down. isPressed resets on both release and cancellation.
                    Modifier.pointerInput(element.id) {
                        awaitEachGesture {
                            awaitFirstDown(requireUnconsumed = false)
                            isPressed = true
                            waitForUpOrCancellation()
                            isPressed = false
                        }
                    }
                } else {
                    Modifier
                }
            )
            .then(
                if (elementAnimation != null) {
                    // The transform is read inside the layer block, so it applies at draw time
                    // after layout. Bounds from boundsModifier, which comes earlier in the chain,
                    // exclude it. Alpha is clamped to 0..1 because the animation may overshoot.
                    Modifier.graphicsLayer {
                        val t = animatedTransform
                        this.scaleX = t.scale
                        this.scaleY = t.scale
                        translationX = t.translateX
                        translationY = t.translateY
                        rotationZ = t.rotation
                        alpha = t.alpha.coerceIn(0f, 1f)
                    }
                } else {
                    Modifier
                }
            )

        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // Render content — either the caller-provided override, a media-engine
            // content animation, or a registered renderer
            if (overrideContent != null) {
                // The override is passed to every descendant too, so it replaces the renderer for
                // the whole subtree.
                overrideContent(element)
            } else if (contentAnimation != null && isMediaEngine(contentAnimation)) {
                SkinMediaTrigger(contentAnimation)
            } else if (renderer != null) {
                renderer.Render(element, playbackState, onAction, scaleX, scaleY, parentBackground)
            }
            // Drawn after the content so the overlay sits on top of it.
            mediaOverlayTrigger?.let {
                SkinMediaTrigger(it)
            }
            if (element.debug || inDebugMode) {
                val debugColor = debugColorForElement(element.id, parentBackground)
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(debugColor.copy(alpha = 0.25f))
                        .border(1.5.dp, debugColor)
                )
            }

            if (element.type == "container") {
                // Hidden children are filtered before layout so they take no slot, except animated
                // ones, which stay so they can play their show and hide animations. A null child
                // list ends the Box after the content is drawn.
                val visibleChildren = element.children?.filter { child ->
                    isElementVisible(child, playbackState) || animations[child.id] != null
                } ?: return@Box

                val containerBackground = resolveContainerBackground(
                    element,
                    parentBackground,
                    playbackState.coverDominantColor
                )

                // Children are capped by maxChildScale. Example: scaleX 2, scaleY 1.5,
                // maxChildScale 1.2 gives 1.2.
                val scaleFactor = min(scaleX, scaleY)
                val containerScaleFactor =
                    element.maxChildScale?.let { min(scaleFactor, it) } ?: scaleFactor

                val baseLayoutPositions = remember(
                    element,
                    visibleChildren,
                    actualWidth,
                    actualHeight,
                    aspectScaleFactorX,
                    aspectScaleFactorY,
                    scaleX,
                    scaleY,
                    containerScaleFactor
                ) {
                    // Arc defaults are a radius of one third of the smaller side and a full 0..360
                    // sweep. Example: a 300x240 container gets radius 80.
                    if (element.layoutDirection == "arc") {
                        LayoutCalculator.calculateArcLayout(
                            visibleChildren,
                            actualWidth,
                            actualHeight,
                            actualWidth * aspectScaleFactorX,
                            actualHeight * aspectScaleFactorY,
                            element.arcRadius ?: (min(actualWidth, actualHeight) / 3),
                            element.arcStartAngle ?: 0f,
                            element.arcEndAngle ?: 360f,
                            containerScaleFactor
                        )
                    } else {
                        LayoutCalculator.calculateLineLayout(
                            visibleChildren,
                            actualWidth,
                            actualHeight,
                            element.layoutDirection,
                            element.gap ?: 0,
                            element.padding ?: 0,
                            actualWidth * scaleX,
                            actualHeight * scaleY,
                            containerScaleFactor
                        )
                    }
                }

                // Positions are matched by id. With duplicate ids every such child gets the first
                // match.
                visibleChildren.forEach { child ->
                    val calculatedPos =
                        baseLayoutPositions.firstOrNull { it.elementId == child.id }

                    // Children placed by the layout or an arc container scale uniformly
                    val hasCalculatedPos = calculatedPos != null

                    // Arc children without a computed slot keep their own x/y, but their center is
                    // rescaled from the container scale to the aspect scale. Example: center 50,
                    // aspect factor 1.5, container factor 1.2 gives 62.5, then half the child's
                    // width is subtracted and the result rounded.
                    val childWithLayoutPos = if (calculatedPos != null) {
                        child.copy(
                            x = FlexibleInt.Value(calculatedPos.x),
                            y = FlexibleInt.Value(calculatedPos.y)
                        )
                    } else if (element.layoutDirection == "arc") {

                        val childBounds = LayoutCalculator.calculateDimensions(
                            child,
                            actualWidth,
                            actualHeight
                        )
                        val baseChildX = LayoutCalculator.calculatePosition(
                            child.x,
                            actualWidth,
                            childBounds.width
                        )
                        val baseChildY = LayoutCalculator.calculatePosition(
                            child.y,
                            actualHeight,
                            childBounds.height
                        )

                        val centeredX = baseChildX + (childBounds.width / 2f)
                        val centeredY = baseChildY + (childBounds.height / 2f)

                        val radialX = centeredX * aspectScaleFactorX / containerScaleFactor
                        val radialY = centeredY * aspectScaleFactorY / containerScaleFactor

                        child.copy(
                            x = FlexibleInt.Value((radialX - (childBounds.width / 2f)).roundToInt()),
                            y = FlexibleInt.Value((radialY - (childBounds.height / 2f)).roundToInt())
                        )
                    } else {
                        child
                    }

                    // Asset paths are resolved only when an install path is given, and only for
                    // children. The element itself is used as passed.
                    val resolvedChild =
                        skinInstallPath?.let {
                            resolveAssetPaths(childWithLayoutPos, it)
                        } ?: childWithLayoutPos
                    // Shadows the outer scaleX. Laid-out and arc children use the uniform
                    // container factor, others inherit the parent's axes.
                    val scaleX =
                        if (element.layoutDirection == "arc" || hasCalculatedPos) {
                            containerScaleFactor
                        } else {
                            scaleX
                        }
                    val scaleY =
                        if (element.layoutDirection == "arc" || hasCalculatedPos) {
                            containerScaleFactor
                        } else {
                            scaleY
                        }

                    // The child treats this container's unscaled size as its skin size. Parent
                    // offsets are 0 because the child is laid out inside this Box.
                    RenderElement(
                        resolvedChild,
                        playbackState,
                        onAction,
                        scaleX,
                        scaleY,
                        containerHeight,
                        actualHeight,
                        actualWidth,
                        parentOffsetX = 0f,
                        parentOffsetY = 0f,
                        skinInstallPath = skinInstallPath,
                        overrideContent = overrideContent,
                        parentBackground = containerBackground ?: parentBackground,
                        inDebugMode = element.debug || inDebugMode,
                        path = elementPath,
                        onElementBounds = onElementBounds,
                        rootCoordinatesProvider = rootCoordinatesProvider,
                        animations = animations
                    )
                }
            }
        }
    }



    // ─── Background theming ─────────────────────────────────────────────

    /**
     * Resolve a container element's background color, either from its explicit
     * backgroundColor or from the [ColorTheme] palette entry named by its themeable
     * "backgroundColor" key, after applying the themeable alpha override.
     * A translucent result is blended onto [coverDominantColor], else [parentBackground],
     * else white, so the returned color is always opaque. Returns null when no
     * background is declared.
     */
    private fun resolveContainerBackground(
        element: SkinElement,
        parentBackground: Color?,
        coverDominantColor: Color?,
    ): Color? {
        // 1. Explicit color always wins.
        val declared = element.backgroundColor?.let { parseColor(it) }
            // 2. Otherwise a themeable element may take its background from the theme palette.
            ?: element.themeable?.get("backgroundColor")?.let { themeRef ->
                val t = theme ?: return null
                // The bare returns here leave resolveContainerBackground itself, not just the
                // lambda, because let is inline. A null theme or an unknown palette name therefore
                // means no background at all, and the alpha override is never applied.
                val hex = when (themeRef) {
                    "surface" -> t.colors.surface
                    "accent" -> t.colors.accent
                    "primary" -> t.colors.primary
                    "background" -> t.colors.background
                    "text" -> t.colors.text
                    else -> return null
                }
                parseColor(hex)
            }
        val containerColor = applyBackgroundAlphaOverride(declared, element.themeable) ?: return null
        // Colors with alpha of 0.99 or more count as opaque and are returned unblended, so
        // near-opaque fills skip the blend.
        if (containerColor.alpha >= 0.99f) return containerColor

        // Blend the translucent fill onto the colour behind it.
        val base = coverDominantColor ?: parentBackground ?: Color.White
        // The cover's dominant color takes priority over the parent background as the blend base.
        val a = containerColor.alpha
        // Standard source-over blend per channel. For example, red 1.0 at alpha 0.25 over a base
        // red of 0.2 gives 0.25 × 1.0 + 0.75 × 0.2 = 0.4.
        return Color(
            red = a * containerColor.red + (1f - a) * base.red,
            green = a * containerColor.green + (1f - a) * base.green,
            blue = a * containerColor.blue + (1f - a) * base.blue,
            alpha = 1f,
        )
    }

    /**
     * Resolve an asset path against the skin's install path.
     * A path that already looks like a URI is used as-is unless it starts with "assets/";
     * anything else is placed under [installPath] and given a file:// prefix when needed.
     */
    /** Fills the skin's [scope] with [gradient], sized in pixels of [density]; the skin's design size is not needed here. */
    @Composable
    private fun renderGradientBackground(
        width: Float,
        height: Float,
        gradient: GradientDefinition,
        density: Density,
        playbackState: PlaybackState,
        scope: BoxWithConstraintsScope,
    ) {
        val widthPx = with(density) { scope.maxWidth.toPx() }
        val heightPx = with(density) { scope.maxHeight.toPx() }
        Box(Modifier.fillMaxSize().background(createGradientBrush(gradient, widthPx, heightPx, playbackState.coverDominantColor)))
    }

    internal fun resolveAssetPath(path: String, installPath: String): String {
        // Paths under "assets/" always go under installPath, even if they contain "://".
        return when {
            // If it already looks like a URI (file://, content://, android_asset, http, https, etc)
            // treat it as already-resolved and do NOT prepend another prefix.
            !path.startsWith("assets/") && path.contains("://") -> path
            else -> {
                val resolved = "$installPath/$path"
                when {
                    resolved.startsWith("file://") -> resolved
                    resolved.startsWith("http") -> resolved
                    else -> "file://$resolved"
                }
            }
        }
    }

    /**
     * Resolve a SkinElement's asset paths for rendering.
     * Returns the element with customImage, images and contentAnimation replaced by
     * resolved URIs. Does NOT mutate the element.
     */
    internal fun resolveAssetPaths(element: SkinElement, installPath: String): SkinElement {
        // With no theme, the day assets are used.
        val isDarkTheme = theme?.colors?.isDark() ?: false
        // In dark mode, prefer the night image if available
        val effectiveImage = if (isDarkTheme) element.nightImage ?: element.customImage else element.customImage
        // The night map replaces the day map whole. Keys missing from nightImages are not filled
        // in from images.
        val effectiveImages = if (isDarkTheme) element.nightImages ?: element.images else element.images
        return element.copy(
            customImage = effectiveImage?.let { resolveAssetPath(it, installPath) },
            images = effectiveImages?.mapValues { resolveAssetPath(it.value, installPath) },
            contentAnimation = element.contentAnimation?.let { resolveTriggerAssetPaths(it, installPath) },
        )
    }

    /**
     * Resolve asset paths in an AnimationTrigger.
     * Resolves lottieFile and imageSequenceFile paths to absolute URIs.
     */
    private fun resolveTriggerAssetPaths(trigger: AnimationTrigger, installPath: String): AnimationTrigger {
        return trigger.copy(
            lottieFile = trigger.lottieFile?.let { resolveAssetPath(it, installPath) },
            imageSequenceFile = trigger.imageSequenceFile?.let { resolveAssetPath(it, installPath) },
        )
    }

    /**
     * Resolve asset paths in all animation definitions.
     */
    internal fun resolveAnimationAssetPaths(
        animations: Map<String, AnimationDefinition>,
        installPath: String,
    ): Map<String, AnimationDefinition> {
        // Keys and non-path fields are kept, and each onStateChange trigger is resolved
        // separately.
        return animations.mapValues { (_, definition) ->
            definition.copy(
                onPress = definition.onPress?.let { resolveTriggerAssetPaths(it, installPath) },
                onRelease = definition.onRelease?.let { resolveTriggerAssetPaths(it, installPath) },
                onShow = definition.onShow?.let { resolveTriggerAssetPaths(it, installPath) },
                onHide = definition.onHide?.let { resolveTriggerAssetPaths(it, installPath) },
                onStateChange = definition.onStateChange?.mapValues { (_, trigger) ->
                    resolveTriggerAssetPaths(trigger, installPath)
                },
                idle = definition.idle?.let { resolveTriggerAssetPaths(it, installPath) },
            )
        }
    }
}
