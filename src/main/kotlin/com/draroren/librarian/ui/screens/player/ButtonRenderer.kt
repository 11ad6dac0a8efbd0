/*
 * Renders one skin button element as a Compose box that fills the space it is given. Render first
 * works out the tint, background, gradient, border, shape and padding from the element and the
 * ColorTheme. It builds them into one modifier chain with clipping, rotation, input handling,
 * background, border, padding and lock dimming, then draws inside either an image or a
 * text-and-icon layout. The jump-lock state read from LocalJumpLockState decides whether
 * large-jump buttons are locked. While locked, their taps go to handleLockedTap instead of
 * onAction, and the configured lock style adds dimming, rotation, a replacement image or a corner
 * icon. getButtonImagePath picks an image key from the playback state, and getActionIcon with
 * getIconVariant maps action ids and style names to Material icons.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.automirrored.sharp.List
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Forward30
import androidx.compose.material.icons.filled.Forward5
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Replay30
import androidx.compose.material.icons.filled.Replay5
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.outlined.FastForward
import androidx.compose.material.icons.outlined.FastRewind
import androidx.compose.material.icons.outlined.Forward10
import androidx.compose.material.icons.outlined.Forward30
import androidx.compose.material.icons.outlined.Forward5
import androidx.compose.material.icons.outlined.Replay10
import androidx.compose.material.icons.outlined.Replay30
import androidx.compose.material.icons.outlined.Replay5
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.FastRewind
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Forward30
import androidx.compose.material.icons.rounded.Forward5
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.Replay30
import androidx.compose.material.icons.rounded.Replay5
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.BookmarkAdd
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Bookmarks
import androidx.compose.material.icons.sharp.FastForward
import androidx.compose.material.icons.sharp.FastRewind
import androidx.compose.material.icons.sharp.Forward10
import androidx.compose.material.icons.sharp.Forward30
import androidx.compose.material.icons.sharp.Forward5
import androidx.compose.material.icons.sharp.Replay10
import androidx.compose.material.icons.sharp.Replay30
import androidx.compose.material.icons.sharp.Replay5
import androidx.compose.material.icons.sharp.Pause
import androidx.compose.material.icons.sharp.Speed
import androidx.compose.material.icons.sharp.SkipPrevious
import androidx.compose.material.icons.sharp.SkipNext
import androidx.compose.material.icons.sharp.DirectionsCar
import androidx.compose.material.icons.sharp.PlayArrow
import androidx.compose.material.icons.sharp.BookmarkAdd
import androidx.compose.material.icons.sharp.Bookmark
import androidx.compose.material.icons.sharp.Bookmarks
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.SkinElement
import com.draroren.librarian.ui.util.rememberLocalImage
import com.draroren.librarian.ui.util.stringResource
import com.seiko.imageloader.rememberImagePainter

import kotlinx.coroutines.launch

/**
 * Holds only the theme used to turn color names into colors, so all per-button state lives in
 * remember slots inside Render.
 */
class ButtonRenderer(private val theme: ColorTheme) : ElementRenderer {

    /**
     * scaleX and scaleY convert skin units into dp and sp. onAction receives the action id string
     * of a tap, except while the button is locked.
     */
    @Composable
    override fun Render(
        element: SkinElement,
        playbackState: PlaybackState,
        onAction: (String) -> Unit,
        scaleX: Float,
        scaleY: Float,
        parentBackground: Color?
    ) {
        // The same bounds are kept twice. The pixel sizes feed the gradient brush, and the dp
        // sizes feed the fallback font size and the corner lock icon inside the inner Box.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val density = LocalDensity.current
            val widthPx = with(density) { maxWidth.toPx() }
            val heightPx = with(density) { maxHeight.toPx() }
            val boxMaxWidth = maxWidth
            val boxMaxHeight = maxHeight

            // Tint precedence is the element's own themeable "tint", then the theme's buttonTint,
            // then the theme's "primary" color. For example, an element with no themeable map in a
            // theme without buttonTint is drawn in the primary color.
            val tint = element.themeable?.get("tint")?.let { getThemeColor(it, theme) }
                ?: theme.colors.buttonTint?.let { getThemeColor(it, theme) }
                ?: getThemeColor("primary", theme)

            // A null result means none was set. Further down, a gradient wins over a solid
            // background color when both are present.
            val backgroundColor = resolveBackgroundColor(element, theme)
            val gradient = resolveGradient(element, theme)
            val borderColor = element.themeable?.get("borderColor")?.let { getThemeColor(it, theme) }

            val gestures = element.gestures
            // Matching is case-insensitive because of lowercase. "pill" uses 50 percent corners,
            // so a short wide button gets fully round ends. "none", an unknown value or no value
            // gives a null shape: nothing is clipped, backgrounds fill the plain rectangle, and no
            // border is drawn at all.
            val shape = when (element.buttonShape?.lowercase()) {
                "circle" -> CircleShape
                "rounded" -> RoundedCornerShape(8.dp)
                "square" -> RoundedCornerShape(0.dp)
                "pill" -> RoundedCornerShape(50)
                "none" -> null
                else -> null
            }
            // Skin padding times scaleY, read as dp. For example, buttonPadding 4 at scaleY 1.5
            // gives 6.dp, and a missing value gives 0. It sits after background and border in the
            // chain, so it insets only the content.
            val edgePadding = ((element.buttonPadding ?: 0) * scaleY).dp

            // A faint outline is kept for text buttons that have no background, gradient or border
            // color of their own. It is still drawn only when a shape is set, as the border step
            // below requires.
            val showButtonBorder = element.buttonText != null
                && backgroundColor == null && gradient == null && borderColor == null

            // Survives recomposition and is handed to GestureTapHandler, which shares it with the
            // gesture handling below.
            val longPressTriggered = remember { mutableStateOf(false) }

            // An explicit action takes priority over the tap gesture's action. Either can be null,
            // in which case a plain click does nothing.
            val action = element.action ?: gestures?.tap
            val jumpLockState = LocalJumpLockState.current
            val isLocked = jumpLockState?.isLocked == true
            // A null action is tested as the empty string. The lock toggle itself counts as
            // locked, so while locked its taps also go to handleLockedTap rather than onAction.
            // showLock leaves it out, so it never gets lock decoration.
            val isLargeJumpOrToggle = isLargeJumpAction(action ?: "") || action == "toggle-jump-lock"
            val isThisButtonLocked = isLocked && isLargeJumpOrToggle
            val showLock = isThisButtonLocked && action != "toggle-jump-lock"

            val jumpLockCfg = jumpLockState?.config

            // Coroutine scope tied to this composition, used to run handleLockedTap from the tap
            // detector.
            val scope = rememberCoroutineScope()
            val lockedImageModifier: Modifier = if (showLock) {
                val overlayAlpha = jumpLockCfg?.buttonLockedOverlayAlpha ?: 0.5f
                // With no config the style defaults to "corner-icon". "greyed" and "overlay"
                // differ only in the wash color, and both default to 0.5 alpha. Offscreen
                // compositing makes SrcAtop paint only over pixels the content has drawn, so
                // transparent parts of an icon or image stay transparent instead of showing a grey
                // rectangle. Because this modifier comes last in the chain, the button's
                // background and border are not dimmed.
                when (jumpLockCfg?.buttonLockedStyle ?: "corner-icon") {
                    "greyed" -> Modifier
                        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                        .drawWithContent {
                            drawContent()
                            drawRect(
                                color = Color.Gray.copy(alpha = overlayAlpha),
                                blendMode = BlendMode.SrcAtop
                            )
                        }
                    "overlay" -> Modifier
                        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                        .drawWithContent {
                            drawContent()
                            drawRect(
                                color = Color.Black.copy(alpha = overlayAlpha),
                                blendMode = BlendMode.SrcAtop
                            )
                        }
                    else -> Modifier
                }
            } else Modifier

            // Only the "rotate" lock style turns the button. The clipToBounds placed before it
            // cuts the rotated drawing back to the unrotated rectangle. The comparison with
            // "rotate" lets jumpLockCfg be used as non-null here.
            val rotateModifier = if (showLock) {
                if (jumpLockCfg?.buttonLockedStyle == "rotate")
                    Modifier.rotate(jumpLockCfg.buttonLockedRotateDegrees)
                else Modifier
            } else Modifier

            // Custom image drawn behind the foreground image
            val buttonBackgroundImage = element.customImage
            // Drawn as a sibling before the button Box, so it lies underneath it. It is clipped to
            // the shape but not rotated, padded or dimmed. It appears only when both images are
            // set, since getButtonImagePath prefers foregroundImage and would otherwise draw
            // customImage as the main image.
            if (element.foregroundImage != null && buttonBackgroundImage != null) {
                Image(
                    painter = rememberImagePainter(buttonBackgroundImage),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().then(if (shape != null) Modifier.clip(shape) else Modifier),
                    contentScale = ContentScale.Crop
                )
            }

            // Clip descendants of transformed buttons
            val buttonModifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .then(rotateModifier)
                .then(if (shape != null) Modifier.clip(shape) else Modifier)
                .let { m ->
                    when {
                        // A locked button swallows every tap, and each tap launches
                        // handleLockedTap. Keying on isThisButtonLocked restarts the detector when
                        // the lock changes, so the gesture or click branch takes over again on
                        // unlock.
                        isThisButtonLocked ->
                            m.pointerInput(isThisButtonLocked) {
                                detectTapGestures {
                                    scope.launch { jumpLockState?.handleLockedTap() }
                                }
                            }
                        // A long press on "start-…" sends the matching "stop-…" when released.
                        gestures != null ->
                            m.pointerInput(Unit, GestureTapHandler(gestures, longPressTriggered, onAction, action))
                        else ->
                            m.clickable { action?.let { onAction(it) } }
                    }
                }
                .let { m ->
                    when {
                        // The gradient brush is sized to the whole button in pixels and also
                        // receives the cover's dominant color. With a shape, the fill follows the
                        // shape; otherwise it fills the rectangle.
                        gradient != null && shape != null ->
                            m.background(
                                brush = createGradientBrush(gradient, widthPx, heightPx, playbackState.coverDominantColor),
                                shape = shape
                            )
                        gradient != null ->
                            m.background(brush = createGradientBrush(gradient, widthPx, heightPx, playbackState.coverDominantColor))
                        backgroundColor != null && shape != null ->
                            m.background(backgroundColor, shape)
                        backgroundColor != null ->
                            m.background(backgroundColor)
                        else -> m
                    }
                }
                .let { m ->
                    when {
                        // Both borders are 1.dp wide and need a shape. The fallback outline is the
                        // tint at 30 percent alpha.
                        borderColor != null && shape != null -> m.border(1.dp, borderColor, shape)
                        showButtonBorder && shape != null -> m.border(1.dp, tint.copy(alpha = 0.3f), shape)
                        else -> m
                    }
                }
                .padding(edgePadding)
                .then(lockedImageModifier)

            // buttonModifier already carries the input handling, so taps anywhere in the button,
            // not only on the image or icon, reach the handler.
            Box(
                modifier = buttonModifier,
                contentAlignment = Alignment.Center
            ) {
                // Holds the last non-null local bitmap for this element id, so a file image keeps
                // showing while rememberLocalImage yields null during a path change. It is reset
                // when the element id changes.
                val lastLoadedLocalImage = remember(element.id) { mutableStateOf<ImageBitmap?>(null) }

                // Only the "full-image" lock style swaps in the element's "locked" image. If there
                // is no such key, this is null and the normal image path is used.
                val lockedFullImagePath = if (showLock && jumpLockCfg?.buttonLockedStyle == "full-image") {
                    element.images?.get("locked")
                } else null

                // Only an explicit toggle-jump-lock action with an images map uses the
                // "locked"/"unlocked" keys. A tap-gesture action does not.
                val lockToggleImagePath = if (element.action == "toggle-jump-lock" && element.images != null) {
                    val state = if (jumpLockState?.isLocked == true) "locked" else "unlocked"
                    element.images?.get(state)
                } else null

                // Precedence is the locked replacement image, then the lock toggle's state image,
                // then the playback-based lookup. For example, an unlocked toggle with images
                // {locked: a, unlocked: b} resolves to b.
                val imagePath = lockedFullImagePath ?: lockToggleImagePath ?: getButtonImagePath(element, playbackState.isPlaying)
                // Unknown or missing values fall back to Fit, which keeps the whole image visible
                // inside the button.
                val resolvedScale = when (element.contentScale?.lowercase()) {
                    "fit" -> ContentScale.Fit
                    "fill" -> ContentScale.FillBounds
                    "crop" -> ContentScale.Crop
                    "fit-width" -> ContentScale.FillWidth
                    "fit-height" -> ContentScale.FillHeight
                    "inside" -> ContentScale.Inside
                    "none" -> ContentScale.None
                    else -> ContentScale.Fit
                }

                if (imagePath != null) {
                    val isLocalImage = imagePath.startsWith("file://")

                    // Load different images for toggle-play-pause buttons with playing/paused state
                    val playPauseElement = element.action == "toggle-play-pause" && element.images != null
                    // Both state images of a play/pause toggle are looked up whatever the current
                    // state, so each can be remembered separately.
                    val playingImagePath = if (playPauseElement) element.images?.get("playing") else null
                    val pausedImagePath = if (playPauseElement) element.images?.get("paused") else null

                    // Load different images for toggle-jump-lock buttons with locked/unlocked state
                    val lockedToggleElement = element.action == "toggle-jump-lock" && element.images != null
                    // Same pairing for the lock toggle: both images are resolved whatever the
                    // current lock state.
                    val lockedImagePath = if (lockedToggleElement) element.images?.get("locked") else null
                    val unlockedImagePath = if (lockedToggleElement) element.images?.get("unlocked") else null

                    // Each state image is loaded and remembered on every composition, so when the
                    // state flips the other bitmap is already in memory. Non-file paths are
                    // skipped here and handled by the painter later.
                    val playingLocalImage = if (playingImagePath != null && playingImagePath.startsWith("file://"))
                        rememberLocalImage(playingImagePath) else null
                    val pausedLocalImage = if (pausedImagePath != null && pausedImagePath.startsWith("file://"))
                        rememberLocalImage(pausedImagePath) else null
                    val lockedLocalImage = if (lockedImagePath != null && lockedImagePath.startsWith("file://"))
                        rememberLocalImage(lockedImagePath) else null
                    val unlockedLocalImage = if (unlockedImagePath != null && unlockedImagePath.startsWith("file://"))
                        rememberLocalImage(unlockedImagePath) else null

                    // For play/pause and lock/unlock toggle buttons, choose the appropriate image based on state
                    val localImage = when {
                        // The state pair is used only when both bitmaps are present. If either is
                        // missing, control falls to the single imagePath, which getButtonImagePath
                        // has already chosen by state.
                        playPauseElement && playingLocalImage != null && pausedLocalImage != null -> {
                            if (playbackState.isPlaying) playingLocalImage else pausedLocalImage
                        }
                        // Picks the lock toggle's bitmap by lock state, under the same rule that
                        // both images must be present.
                        lockedToggleElement && lockedLocalImage != null && unlockedLocalImage != null -> {
                            if (jumpLockState?.isLocked == true) lockedLocalImage else unlockedLocalImage
                        }
                        // Otherwise use the single image
                        isLocalImage -> rememberLocalImage(imagePath)
                        else -> null
                    }
                    // Records each successful bitmap for the fallback below.
                    if (localImage != null) {
                        lastLoadedLocalImage.value = localImage
                    }
                    val mostRecentLocalImage = lastLoadedLocalImage.value
                    // Accessibility label: button text first, then the readable action id, for
                    // example "toggle-play-pause" becomes "Toggle play pause", then a generic
                    // string resource.
                    val imgDesc = element.buttonText ?: element.action?.let { humanizeSkinActionId(it) }
                        ?: stringResource("skin_element_generic_button_cd")
                    // There are three ways to draw. A fresh bitmap is drawn directly. A file path
                    // still loading shows the previous bitmap. A non-file path, or a file path
                    // with no earlier bitmap, is handed to the image loader's painter.
                    if (localImage != null) {
                        Image(
                            bitmap = localImage,
                            contentDescription = imgDesc,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = resolvedScale
                        )
                    } else if (isLocalImage && mostRecentLocalImage != null) {
                        Image(
                            bitmap = mostRecentLocalImage,
                            contentDescription = imgDesc,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = resolvedScale
                        )
                    } else {
                        Image(
                            painter = rememberImagePainter(imagePath),
                            contentDescription = imgDesc,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = resolvedScale
                        )
                    }
                } else {
                    // With no image the button is built from an icon, text and an optional bound
                    // value. A dataBinding name picks one PlaybackState field, and an unknown name
                    // yields null, which is treated as no bound value.
                    val text = element.buttonText
                    val layout = element.buttonLayout
                    val actionForIcon = element.action ?: gestures?.tap
                    val iconDesc = text ?: actionForIcon?.let { humanizeSkinActionId(it) }
                        ?: stringResource("skin_element_generic_button_cd")
                    // A declared size is scaled by scaleY and skinTextPlatformScale. Otherwise the
                    // size is 28 percent of the smaller box side. For example, a 60×40 dp box
                    // gives 40 × 0.28 = 11.2, times the platform scale, in sp.
                    val hasDeclaredTextSize = element.buttonTextSize != null
                    val fontSize = if (hasDeclaredTextSize) {
                        (element.buttonTextSize!! * scaleY * skinTextPlatformScale).sp
                    } else {
                        val minDim = minOf(boxMaxWidth, boxMaxHeight).value
                        (minDim * 0.28f * skinTextPlatformScale).sp
                    }

                    // Get data-bound value if dataBinding is specified
                    val boundValue = element.dataBinding?.let { binding ->
                        when (binding) {
                            "playback.currentTime" -> playbackState.currentTime
                            "playback.totalTime" -> playbackState.totalTime
                            "playback.speed" -> playbackState.speed
                            "sleepTimer.remainingTime" -> playbackState.sleepTimeRemaining
                            "sleepTimer.remainingTimeHuman" -> playbackState.sleepTimeRemainingHuman
                            "chapter.title" -> playbackState.chapterTitle
                            else -> null
                        }
                    }

                    when {
                        // Icon on the left at 55 percent of the height and square, with text after
                        // a 4.dp gap. A bound value replaces the button text rather than appearing
                        // beside it.
                        layout == "icon-left" -> {
                            Row(
                                modifier = Modifier.fillMaxSize(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                val icon = getActionIcon(actionForIcon, playbackState.isPlaying, element.iconStyle, playbackState.driveModeIsBrightTheme)
                                val displayText = boundValue ?: text
                                SkinIconWithEffects(
                                    imageVector = icon,
                                    contentDescription = iconDesc,
                                    tint = tint,
                                    element = element,
                                    scaleX = scaleX,
                                    scaleY = scaleY,
                                    modifier = Modifier.fillMaxHeight(0.55f).aspectRatio(1f)
                                )
                                if (displayText != null) {
                                    Spacer(modifier = Modifier.width(4.dp))
                                    SkinTextWithEffects(
                                        text = displayText,
                                        tint = tint,
                                        fontSize = fontSize,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center,
                                        element = element,
                                        scaleX = scaleX,
                                        scaleY = scaleY
                                    )
                                }
                            }
                        }
                        // Vertical stack with the icon at 45 percent of the box either above
                        // ("icon-text") or below ("text-icon"). Between them come the bound value
                        // in bold at full size, then the label at 85 percent. Either text may be
                        // absent.
                        layout == "icon-text" || layout == "text-icon" -> {
                            Column(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                val icon = getActionIcon(actionForIcon, playbackState.isPlaying, element.iconStyle, playbackState.driveModeIsBrightTheme)
                                if (layout == "icon-text") {
                                    SkinIconWithEffects(
                                        imageVector = icon,
                                        contentDescription = iconDesc,
                                        tint = tint,
                                        element = element,
                                        scaleX = scaleX,
                                        scaleY = scaleY,
                                        modifier = Modifier.fillMaxSize(0.45f)
                                    )
                                }
                                // If data-bound value exists, show it prominently
                                if (boundValue != null) {
                                    SkinTextWithEffects(
                                        text = boundValue,
                                        tint = tint,
                                        fontSize = fontSize,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center,
                                        element = element,
                                        scaleX = scaleX,
                                        scaleY = scaleY
                                    )
                                }
                                if (text != null) {
                                    SkinTextWithEffects(
                                        text = text,
                                        tint = tint,
                                        fontSize = fontSize * 0.85f,
                                        fontWeight = null,
                                        textAlign = TextAlign.Center,
                                        element = element,
                                        scaleX = scaleX,
                                        scaleY = scaleY
                                    )
                                }
                                if (layout == "text-icon") {
                                    SkinIconWithEffects(
                                        imageVector = icon,
                                        contentDescription = iconDesc,
                                        tint = tint,
                                        element = element,
                                        scaleX = scaleX,
                                        scaleY = scaleY,
                                        modifier = Modifier.fillMaxSize(0.45f)
                                    )
                                }
                            }
                        }
                        // A text-only button with a bound value shows that value bold with the
                        // label below it at 75 percent size. Without one, the label stays on a
                        // single unwrapped line. Text that spills past the button is still cut off
                        // by the button's clipToBounds.
                        text != null -> {
                            // Show data-bound value as primary, button text as secondary label
                            if (boundValue != null) {
                                Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    SkinTextWithEffects(
                                        text = boundValue,
                                        tint = tint,
                                        fontSize = fontSize,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center,
                                        element = element,
                                        scaleX = scaleX,
                                        scaleY = scaleY
                                    )
                                    SkinTextWithEffects(
                                        text = text,
                                        tint = tint,
                                        fontSize = fontSize * 0.75f,
                                        fontWeight = null,
                                        textAlign = TextAlign.Center,
                                        element = element,
                                        scaleX = scaleX,
                                        scaleY = scaleY
                                    )
                                }
                            } else {
                                SkinTextWithEffects(
                                    text = text,
                                    tint = tint,
                                    fontSize = fontSize,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                    element = element,
                                    scaleX = scaleX,
                                    scaleY = scaleY,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .wrapContentSize(Alignment.Center),
                                    maxLines = 1,
                                    overflow = TextOverflow.Visible,
                                    softWrap = false
                                )
                            }
                        }
                        else -> {
                            // The lock toggle's icon reflects the lock state and ignores
                            // iconStyle. Every other action goes through the style-aware lookup,
                            // drawn at 60 percent of the box.
                            val icon = if (actionForIcon == "toggle-jump-lock") {
                                if (jumpLockState?.isLocked == true) Icons.Default.Lock else Icons.Default.LockOpen
                            } else {
                                getActionIcon(actionForIcon, playbackState.isPlaying, element.iconStyle, playbackState.driveModeIsBrightTheme)
                            }
                            SkinIconWithEffects(
                                imageVector = icon,
                                contentDescription = iconDesc,
                                tint = tint,
                                element = element,
                                scaleX = scaleX,
                                scaleY = scaleY,
                                modifier = Modifier.fillMaxSize(0.6f).align(Alignment.Center)
                            )
                        }
                    }
                }

                // Drawn last, so the lock marker sits on top of the image or icon.
                if (showLock) {
                    when (jumpLockCfg?.buttonLockedStyle ?: "corner-icon") {
                        "corner-icon" -> CornerLockIcon(tint, boxMaxWidth, boxMaxHeight)
                        "full-image" -> {
                            // "full-image" falls back to the corner icon when the skin has no
                            // "locked" image. Styles that already changed the button's look add
                            // nothing, and any unknown style gets the corner icon.
                            if (lockedFullImagePath == null)
                                CornerLockIcon(tint, boxMaxWidth, boxMaxHeight)
                        }
                        "greyed", "overlay", "rotate", "none" -> {}
                        else -> CornerLockIcon(tint, boxMaxWidth, boxMaxHeight)
                    }
                }
            }
        }
    }

    /**
     * Lookup order: a play/pause toggle first takes the key for the current state; then state keys
     * ("playing", "active" while playing; "paused", "inactive", "released" otherwise), then
     * generic keys, then the map's first value, and finally foregroundImage or customImage. For
     * example, {normal: n, paused: p} while paused gives p. {paused: p} while playing matches no
     * listed key and still returns p as the first value.
     */
    internal fun getButtonImagePath(element: SkinElement, isPlaying: Boolean): String? {
        val images = element.images
        if (images != null) {
            if (element.action == "toggle-play-pause") {
                val stateKey = if (isPlaying) "playing" else "paused"
                images[stateKey]?.let { return it }
            }
            // State-specific keys first, then generic ones
            val prioritizedKeys = buildList {
                if (isPlaying) {
                    add("playing")
                    add("active")
                } else {
                    add("paused")
                    add("inactive")
                    add("released")
                }
                addAll(listOf("normal", "default", "enabled", "up", "down", "pressed"))
            }
            for (key in prioritizedKeys) {
                images[key]?.let { return it }
            }
            // Reached only when no listed key matched. The result depends on the map's iteration
            // order.
            if (images.isNotEmpty()) {
                return images.values.firstOrNull()
            }
        }
        // Also reached when the element has no images map at all.
        return element.foregroundImage ?: element.customImage
    }

    /**
     * A missing style counts as "filled". getIconVariant has no table for that, so filled icons
     * always come from the default vectors given here. Icons with no entry in the variant tables,
     * such as dark_mode, light_mode, description and mic, keep the default vector in every style.
     */
    private fun getActionIcon(action: String?, isPlaying: Boolean, iconStyle: String? = null, driveModeIsBrightTheme: Boolean = true): ImageVector {
        val style = iconStyle ?: "filled"
        return when (action) {
            "toggle-play-pause" -> getIconVariant(if (isPlaying) "pause" else "play_arrow", style, if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow)
            "prev-chapter" -> getIconVariant("skip_previous", style, Icons.Default.SkipPrevious)
            "next-chapter" -> getIconVariant("skip_next", style, Icons.Default.SkipNext)
            "skip-forward-30" -> getIconVariant("forward_30", style, Icons.Default.Forward30)
            "skip-backward-30" -> getIconVariant("replay_30", style, Icons.Default.Replay30)
            "skip-forward-10" -> getIconVariant("forward_10", style, Icons.Default.Forward10)
            "skip-backward-10" -> getIconVariant("replay_10", style, Icons.Default.Replay10)
            "skip-forward-5" -> getIconVariant("forward_5", style, Icons.Default.Forward5)
            "skip-backward-5" -> getIconVariant("replay_5", style, Icons.Default.Replay5)
            "show-speed-selector", "open-speed" -> getIconVariant("speed", style, Icons.Default.Speed)
            "enter-drive-mode", "exit-drive-mode" -> getIconVariant("directions_car", style, Icons.Default.DirectionsCar)
            "toggle-drive-mode-brightness" -> getIconVariant(if (driveModeIsBrightTheme) "dark_mode" else "light_mode", style, if (driveModeIsBrightTheme) Icons.Default.DarkMode else Icons.Default.LightMode)
            "create-bookmark" -> getIconVariant("bookmark_add", style, Icons.Default.BookmarkAdd)
            "show-bookmarks", "open-bookmarks" -> getIconVariant("bookmarks", style, Icons.Default.Bookmarks)
            "show-chapters", "open-chapters" -> getIconVariant("list", style, Icons.AutoMirrored.Filled.List)
            "show-notes", "open-notes", "show-screen:notes" -> getIconVariant("description", style, Icons.Default.Description)
            "voice-command" -> getIconVariant("mic", style, Icons.Default.Mic)
            // No action at all gives a plain circle as a placeholder icon.
            null -> Icons.Default.Circle
            else -> when {
                // Any skip amount other than the fixed 5, 10 and 30 ids matched above, for example
                // "skip-forward:45", gets the generic fast-forward or rewind icon.
                action.startsWith("skip-forward:") -> getIconVariant("fast_forward", style, Icons.Default.FastForward)
                action.startsWith("skip-backward:") -> getIconVariant("fast_rewind", style, Icons.Default.FastRewind)
                // The sleep timer always uses the Snooze icon and never a style variant.
                action == "show-sleep-timer" -> sleepZzzIcon
                else -> Icons.Default.Circle
            }
        }
    }

    /** Readable text for an action id, for content descriptions: "skip-forward:30" -> "Skip forward 30". */
    private fun humanizeSkinActionId(action: String): String =
        action.replace(':', ' ').replace('-', ' ').trim().replaceFirstChar { it.uppercase() }

    /** Sleep-timer button icon. */
    private val sleepZzzIcon: ImageVector = Icons.Default.Snooze

    /**
     * The style is matched case-insensitively. Only "outlined", "sharp" and "rounded" have tables.
     * Any other style, or any icon name missing from a table, returns the given vector unchanged.
     * For example, ("speed", "Rounded") gives Icons.Rounded.Speed, while ("mic", "rounded")
     * returns the default passed in.
     */
    private fun getIconVariant(iconName: String, style: String, vector: ImageVector): ImageVector {
        return when (style.lowercase()) {
            "outlined" -> when(iconName) {
                "play_arrow" -> Icons.Outlined.PlayArrow
                "pause" -> Icons.Outlined.Pause
                "skip_previous" -> Icons.Outlined.SkipPrevious
                "skip_next" -> Icons.Outlined.SkipNext
                "forward_30" -> Icons.Outlined.Forward30
                "replay_30" -> Icons.Outlined.Replay30
                "forward_10" -> Icons.Outlined.Forward10
                "replay_10" -> Icons.Outlined.Replay10
                "forward_5" -> Icons.Outlined.Forward5
                "replay_5" -> Icons.Outlined.Replay5
                "speed" -> Icons.Outlined.Speed
                "directions_car" -> Icons.Outlined.DirectionsCar
                "bookmark_add" -> Icons.Outlined.BookmarkAdd
                "bookmarks" -> Icons.Outlined.Bookmarks
                "bookmark" -> Icons.Outlined.Bookmark
                "list" -> Icons.AutoMirrored.Outlined.List
                "fast_forward" -> Icons.Outlined.FastForward
                "fast_rewind" -> Icons.Outlined.FastRewind
                else -> vector
            }
            "sharp" -> when(iconName) {
                "play_arrow" -> Icons.Sharp.PlayArrow
                "pause" -> Icons.Sharp.Pause
                "skip_previous" -> Icons.Sharp.SkipPrevious
                "skip_next" -> Icons.Sharp.SkipNext
                "forward_30" -> Icons.Sharp.Forward30
                "replay_30" -> Icons.Sharp.Replay30
                "forward_10" -> Icons.Sharp.Forward10
                "replay_10" -> Icons.Sharp.Replay10
                "forward_5" -> Icons.Sharp.Forward5
                "replay_5" -> Icons.Sharp.Replay5
                "speed" -> Icons.Sharp.Speed
                "directions_car" -> Icons.Sharp.DirectionsCar
                "bookmark_add" -> Icons.Sharp.BookmarkAdd
                "bookmarks" -> Icons.Sharp.Bookmarks
                "bookmark" -> Icons.Sharp.Bookmark
                "list" -> Icons.AutoMirrored.Sharp.List
                "fast_forward" -> Icons.Sharp.FastForward
                "fast_rewind" -> Icons.Sharp.FastRewind
                else -> vector
            }
            "rounded" -> when(iconName) {
                "play_arrow" -> Icons.Rounded.PlayArrow
                "pause" -> Icons.Rounded.Pause
                "skip_previous" -> Icons.Rounded.SkipPrevious
                "skip_next" -> Icons.Rounded.SkipNext
                "forward_30" -> Icons.Rounded.Forward30
                "replay_30" -> Icons.Rounded.Replay30
                "forward_10" -> Icons.Rounded.Forward10
                "replay_10" -> Icons.Rounded.Replay10
                "forward_5" -> Icons.Rounded.Forward5
                "replay_5" -> Icons.Rounded.Replay5
                "speed" -> Icons.Rounded.Speed
                "directions_car" -> Icons.Rounded.DirectionsCar
                "bookmark_add" -> Icons.Rounded.BookmarkAdd
                "bookmarks" -> Icons.Rounded.Bookmarks
                "bookmark" -> Icons.Rounded.Bookmark
                "list" -> Icons.AutoMirrored.Rounded.List
                "fast_forward" -> Icons.Rounded.FastForward
                "fast_rewind" -> Icons.Rounded.FastRewind
                else -> vector
            }
            else -> vector
        }
    }

}
