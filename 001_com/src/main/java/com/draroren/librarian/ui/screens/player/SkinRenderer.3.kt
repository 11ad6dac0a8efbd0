package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.draroren.librarian.domain.player2.AnchorPosition
import com.draroren.librarian.domain.player2.AnimationDefinition
import com.draroren.librarian.domain.player2.AnimationTrigger
import com.draroren.librarian.domain.player2.FlexibleInt
import com.draroren.librarian.domain.player2.SkinElement
import kotlin.math.roundToInt
import kotlin.math.min

/**
 * Renders skin elements recursively, looking up each element's renderer by its type string.
 */
class SkinRenderer(
    private val elementRenderers: Map<String, ElementRenderer>
) {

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
        var mediaOverlay by remember(element.id) { mutableStateOf<AnimationTrigger?>(null) }
        var isPressed by remember(element.id) { mutableStateOf(false) }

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

            // `contentShown` lags the raw `visible` so an exit animation can finish
            // before the content is removed.
            var contentShown by remember(element.id) { mutableStateOf(visible) }
            var visibilitySeen by remember(element.id) { mutableStateOf(false) }
            // The first run only marks the initial value as seen, so an element that starts
            // visible or hidden does not play an enter or exit. `contentShown` is set last, after
            // triggerVisibilityChange returns, so on hide the content stays composed while the
            // exit runs.
            LaunchedEffect(visible) {
                if (!visibilitySeen) {
                    visibilitySeen = true
                } else {
                    // On show the content is composed before the enter is triggered, so the enter
                    // animation has something to draw.
                    if (visible) contentShown = true
                    // This effect only reruns when `visible` changes, so the previous value is
                    // always `!visible`.
                    animController.triggerVisibilityChange(
                        wasVisible = !visible,
                        isVisible = visible,
                        exit = elementAnimation.exit,
                        enter = elementAnimation.enter,
                        onMediaTrigger = { mediaOverlay = it }
                    )
                }
                contentShown = visible
            }

            // The first run of each effect only records the initial value.
            var pressSeen by remember(element.id) { mutableStateOf(false) }
            // Press triggers onPress and release triggers onRelease. Either may be absent.
            LaunchedEffect(isPressed) {
                if (!pressSeen) {
                    pressSeen = true
                } else if (isPressed) {
                    elementAnimation.onPress?.let {
                        animController.triggerPress(it, onMediaTrigger = { trigger -> mediaOverlay = trigger })
                    }
                } else {
                    elementAnimation.onRelease?.let {
                        animController.triggerRelease(it, onMediaTrigger = { trigger -> mediaOverlay = trigger })
                    }
                }
            }

            var stateKeySeen by remember(element.id) { mutableStateOf(false) }
            // A null key, meaning no binding or a failed condition, still triggers a state change
            // when it differs from the previous key.
            LaunchedEffect(effectiveStateKey) {
                if (!stateKeySeen) {
                    stateKeySeen = true
                } else {
                    animController.triggerStateChange(
                        effectiveStateKey,
                        elementAnimation,
                        onMediaTrigger = { mediaOverlay = it }
                    )
                }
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
                // Hidden children are filtered before layout so they take no slot. A null child
                // list ends the Box after the content is drawn.
                val visibleChildren = element.children?.filter { child ->
                    child.isElementVisible(playbackState)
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
                            childWithLayoutPos.resolveAssetPaths(it)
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
}
