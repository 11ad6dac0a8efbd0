/*
 * Builds the skin editor's live preview: the real skin renderer draws the manifest with fixed
 * sample playback data, and editing layers are stacked on top of it in order. The view model
 * receives the canvas pixel size, each element's on-screen rect by path, drag, tap, long-press and
 * resize gestures, and the active skin dimensions used for the grid. Drawing flows back only
 * through the UI state, which supplies the grid settings, the selection rects, the drag flag and
 * the alignment guides. Each frame the whole box, overlays included, is recorded into a graphics
 * layer that callers receive once through a callback.
 */
package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.player2.BuiltInThemes
import com.draroren.librarian.domain.player2.ElementPath
import com.draroren.librarian.domain.settings.ColorPalette
import com.draroren.librarian.ui.screens.player.PlaybackState
import com.draroren.librarian.ui.screens.player.SkinRenderer
import com.draroren.librarian.ui.screens.player.createDefaultElementRenderers
import com.draroren.librarian.ui.screens.player.sampleSkinPreviewPlaybackState
import kotlin.math.ceil

private val SelectionColor = Color(0xFF5FCFC2)
private val AlignmentGuideColor = Color(0xFFFF5252)
private val GridLineColor = Color(0x80FFFFFF)
private val ResizeHandleSize = 20.dp
private const val MinVisualGridStepPx = 24f

/**
 * Live, editable preview of the skin being constructed.
 *
 * Renders the skin by reusing the real [SkinRenderer] with editor callbacks plugged in, then
 * overlays the grid, gesture handling, selection outlines, alignment guides and resize handles.
 */
@Composable
fun EditorCanvas(
    state: SkinEditorUiState,
    viewModel: SkinEditorViewModel,
    modifier: Modifier = Modifier,
    onCaptureLayerReady: (GraphicsLayer) -> Unit = {},
) {
    // With no manifest nothing is composed at all, so no size, bounds or gestures reach the view
    // model.
    val manifest = state.manifest ?: return

    val systemDarkTheme = isSystemInDarkTheme()
    // The theme is resolved again only when the manifest or the system dark-mode flag changes, and
    // the renderer below is keyed on the theme, so both stay stable across ordinary
    // recompositions.
    val activeTheme = remember(manifest, systemDarkTheme) {
        BuiltInThemes.resolveActiveTheme(
            palette = ColorPalette.SKIN_DEFAULTS,
            skin = manifest,
            isSystemDarkTheme = systemDarkTheme,
        )
    }
    val skinRenderer = remember(activeTheme) {
        SkinRenderer(
            elementRenderers = createDefaultElementRenderers(activeTheme),
            theme = activeTheme,
        )
    }
    // The sample playback state is created once and never updated, so the preview always shows the
    // same fixed track data.
    val sampleState: PlaybackState = remember { sampleSkinPreviewPlaybackState() }

    // The canvas content is recorded into this layer so callers can capture it
    val captureLayer = rememberGraphicsLayer()
    // Keyed on the layer instance, so the callback runs once after the first composition and again
    // only if a new layer is remembered.
    LaunchedEffect(captureLayer) { onCaptureLayerReady(captureLayer) }

    // onSizeChanged reports the box's size in pixels whenever it changes.
    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { viewModel.setCanvasSize(it.width.toFloat(), it.height.toFloat()) }
            .drawWithContent {
                // Recording alone does not draw to the screen, so the layer is drawn straight
                // back; without the drawLayer call the canvas would appear blank while captures
                // still worked.
                captureLayer.record { this@drawWithContent.drawContent() }
                drawLayer(captureLayer)
            },
    ) {
        // onAction is a no-op, so controls in the preview do nothing, and onElementBounds passes
        // each element's on-screen rect to the view model keyed by its path.
        skinRenderer.RenderSkin(
            manifest = manifest,
            isPortrait = state.isPortrait,
            playbackState = sampleState,
            onAction = {},
            modifier = Modifier.fillMaxSize(),
            skinInstallPath = state.installPath,
            isDriveMode = state.isDriveMode,
            onElementBounds = { path, rect -> viewModel.reportBounds(path, rect) },
        )

        if (state.showGrid) {
            // When the view model has no active dimensions, the grid is skipped even if it is
            // switched on.
            viewModel.activeDimensions()?.let { dims ->
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Converts the grid size from skin units to pixels; for example, a 1080px-wide
                    // canvas showing a 360-unit skin with gridSize 4 gives 1080 / 360 * 4 = 12px.
                    val rawGridStepXPx = size.width / dims.width * state.gridSize
                    val rawGridStepYPx = size.height / dims.height * state.gridSize

                    // Skip grid lines so that drawn lines stay at least MinVisualGridStepPx apart
                    val gridStepXPx = rawGridStepXPx *
                        if (rawGridStepXPx > 0f) ceil(MinVisualGridStepPx / rawGridStepXPx).toInt().coerceAtLeast(1) else 1
                    // The multiplier is the smallest whole number of raw steps that reaches 24px:
                    // a 12px raw step gives ceil(24 / 12) = 2, so 24px; a 30px raw step gives
                    // ceil(0.8) = 1, so 30px. A zero or negative raw step keeps a multiplier of 1.
                    val gridStepYPx = rawGridStepYPx *
                        if (rawGridStepYPx > 0f) ceil(MinVisualGridStepPx / rawGridStepYPx).toInt().coerceAtLeast(1) else 1

                    // A step of 1px or less, including zero and negative steps, draws nothing,
                    // which also keeps the while loop from running forever when the step does not
                    // advance.
                    if (gridStepXPx > 1f) {
                        var position = 0f
                        // Uses <= so a line that lands exactly on the right edge is still drawn.
                        while (position <= size.width) {
                            // The Difference blend mode inverts the pixels under the line, so the
                            // grid stays visible over both light and dark skin content.
                            drawLine(
                                color = GridLineColor,
                                start = Offset(position, 0f),
                                end = Offset(position, size.height),
                                strokeWidth = 1f,
                                blendMode = BlendMode.Difference,
                            )
                            position += gridStepXPx
                        }
                    }
                    if (gridStepYPx > 1f) {
                        var position = 0f
                        while (position <= size.height) {
                            drawLine(
                                color = GridLineColor,
                                start = Offset(0f, position),
                                end = Offset(size.width, position),
                                strokeWidth = 1f,
                                blendMode = BlendMode.Difference,
                            )
                            position += gridStepYPx
                        }
                    }
                }
            }
        }

        // Gesture layer: drags go to the view model's drag handling, taps and long presses to
        // its selection handling
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(state.mode) {
                    // These locals live in the pointerInput coroutine and are reset whenever
                    // state.mode changes, because the key restarts the block.
                    var currentPointerPosition = Offset.Zero
                    // This holds the view model's answer from onDragStart; while it is false, drag
                    // events are ignored and left unconsumed, and no end call is made.
                    var dragging = false
                    detectDragGestures(
                        onDragStart = { startPosition ->
                            currentPointerPosition = startPosition
                            dragging = viewModel.onDragStart(startPosition)
                        },
                        onDragEnd = {
                            if (dragging) viewModel.onDragEnd(currentPointerPosition)
                            dragging = false
                        },
                        onDragCancel = {
                            if (dragging) viewModel.onDragEnd(currentPointerPosition)
                            dragging = false
                        },
                        onDrag = { change, dragAmount ->
                            if (dragging) {
                                // Marks the move as consumed so other pointer handlers see it as
                                // taken.
                                change.consume()
                                // The latest position is stored because the end and cancel
                                // callbacks get no position of their own; a cancelled drag is
                                // finished the same way as a completed one.
                                currentPointerPosition = change.position
                                viewModel.onDrag(dragAmount, change.position)
                            }
                        },
                    )
                }
                .pointerInput(state.mode) {
                    // Tap detection runs in a separate pointerInput from drag detection on the
                    // same box.
                    detectTapGestures(
                        onLongPress = { offset -> viewModel.onLongPressSelect(offset) },
                        onTap = { offset -> viewModel.onTap(offset) },
                    )
                },
        )

        // When more than one element is selected, this flag is passed to drawSelection as the
        // dashed argument.
        val multiSelection = state.selection.size > 1
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Each selected rect is inflated by 4px on every side, so the outline surrounds the
            // element rather than covering its edge.
            state.selectionBounds.forEach { selected ->
                val bounds = selected.bounds.inflate(delta = 4f)
                drawSelection(bounds = bounds, dashed = multiSelection)
            }
        }

        /**
         * Snap guides for the element being dragged, shown only while a drag is in progress.
         */
        if (state.isDragging && state.alignmentGuides.isNotEmpty()) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // positionPx is a canvas pixel coordinate: a vertical guide is an x value spanning
                // the full height, and a horizontal guide is a y value spanning the full width.
                state.alignmentGuides.forEach { guide ->
                    if (guide.vertical) {
                        drawLine(
                            color = AlignmentGuideColor,
                            start = Offset(guide.positionPx, 0f),
                            end = Offset(guide.positionPx, size.height),
                            strokeWidth = 2f,
                        )
                    } else {
                        drawLine(
                            color = AlignmentGuideColor,
                            start = Offset(0f, guide.positionPx),
                            end = Offset(size.width, guide.positionPx),
                            strokeWidth = 2f,
                        )
                    }
                }
            }
        }

        /** Draggable resize handles are shown for a single selection only, and hidden while
         * dragging
         */
        state.selectionBounds.singleOrNull()?.takeIf { !state.isDragging }?.let { selected ->
            val bounds = selected.bounds.inflate(delta = 4f)
            // The handles sit on the corners of the same 4px-inflated rect as the outline, so each
            // dot is centred on a corner of the drawn selection.
            val left = bounds.left
            val right = bounds.right
            val top = bounds.top
            val bottom = bounds.bottom
            ResizeHandleDot(
                xPx = left, yPx = top, viewModel = viewModel, path = selected.path, handle = ResizeHandle.TOP_LEFT,
            )
            ResizeHandleDot(
                xPx = right,
                yPx = top,
                viewModel = viewModel,
                path = selected.path,
                handle = ResizeHandle.TOP_RIGHT,
            )
            ResizeHandleDot(
                xPx = left,
                yPx = bottom,
                viewModel = viewModel,
                path = selected.path,
                handle = ResizeHandle.BOTTOM_LEFT,
            )
            ResizeHandleDot(
                xPx = right,
                yPx = bottom,
                viewModel = viewModel,
                path = selected.path,
                handle = ResizeHandle.BOTTOM_RIGHT,
            )
        }
    }
}

/**
 * Draws one circular handle centred on the given pixel point and sends its drags to the view
 * model's resize handling for the given element path and corner; drags the view model refuses at
 * start are ignored.
 */
@Composable
private fun ResizeHandleDot(
    xPx: Float,
    yPx: Float,
    viewModel: SkinEditorViewModel,
    path: ElementPath,
    handle: ResizeHandle,
) {
    val density = LocalDensity.current
    // Half the dot size in pixels is subtracted from both coordinates to centre the dot on the
    // point; at density 2, 20dp is 40px, so a corner at (100, 50) places the dot's top-left at
    // (80, 30).
    val halfSizePx = with(density) { (ResizeHandleSize / 2).toPx() }
    Box(
        modifier = Modifier
            .offset { IntOffset((xPx - halfSizePx).toInt(), (yPx - halfSizePx).toInt()) }
            .size(ResizeHandleSize)
            .clip(CircleShape)
            .background(SelectionColor)
            .border(width = 1.dp, color = Color.White, shape = CircleShape)
            .pointerInput(path, handle) {
                // The gesture block restarts when the path or the handle changes, which resets
                // this flag.
                var dragging = false
                detectDragGestures(
                    onDragStart = { dragging = viewModel.onResizeStart(path, handle) },
                    onDragEnd = {
                        if (dragging) viewModel.onResizeEnd()
                        dragging = false
                    },
                    onDragCancel = {
                        if (dragging) viewModel.onResizeEnd()
                        dragging = false
                    },
                    onDrag = { change, dragAmount ->
                        if (dragging) {
                            change.consume()
                            // Only the movement delta since the last event is passed, and
                            // onResizeEnd takes no position, so the view model must track the
                            // running resize itself.
                            viewModel.onResizeDrag(dragAmount)
                        }
                    },
                )
            },
    )
}

/**
 * Draws a solid selection outline around [bounds].
 */
private fun DrawScope.drawSelection(bounds: Rect, dashed: Boolean) {
    // The 3px stroke is centred on the rect's edge, so half of it falls inside the inflated
    // bounds.
    val stroke = Stroke(width = 3f)
    drawRect(
        color = SelectionColor,
        topLeft = bounds.topLeft,
        size = bounds.size,
        style = stroke,
    )
}
