/*
 * Shows one or more images full-screen in a black dialog, with pinch and double-tap zoom, bounded
 * panning, swiping between images and arrows that fade out. The list overload drops blank URLs,
 * clamps the start index and hosts a HorizontalPager whose pages are ZoomableImagePage. Each page
 * reports its scale upward, and while the current page is zoomed past 1.05 both swiping and the
 * arrows are turned off. A page loads http/https URLs through a remote painter and anything else
 * as a local bitmap. It uses zoomPanBounds both while a drag pans and in an effect that re-clamps
 * the offset after the scale, image size or viewport size changes.
 */
package com.draroren.librarian.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.draroren.librarian.ui.theme.LibrarianTheme
import com.draroren.librarian.ui.util.desktopDragScroll
import com.draroren.librarian.ui.util.rememberLocalImage
import com.draroren.librarian.ui.util.stringResource
import com.seiko.imageloader.rememberImagePainter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Countdown before the arrows fade; it restarts on every page change and every reveal tick.
 */
private const val ARROW_AUTO_HIDE_MS = 2500L

@Composable
fun ZoomableImageDialog(imageUrl: String?, onDismiss: () -> Unit) {
    if (imageUrl.isNullOrBlank()) return
    ZoomableImageDialog(imageUrls = listOf(imageUrl), onDismiss = onDismiss)
}

@Composable
fun ZoomableImageDialog(
    imageUrls: List<String>,
    initialIndex: Int = 0,
    titles: List<String>? = null,
    onDismiss: () -> Unit,
) {
    // Blank entries are removed before indexing, so initialIndex and titles refer to positions in
    // the filtered list; e.g. URLs ["", "a", "b"] with initialIndex 1 open "b".
    val validUrls = remember(imageUrls) { imageUrls.filter { it.isNotBlank() } }
    if (validUrls.isEmpty()) return

    // Keeps the pager start in range: initialIndex 7 with three URLs starts on page 2, and a
    // negative index starts on page 0.
    val safeInitialIndex = remember(initialIndex, validUrls.size) {
        initialIndex.coerceIn(0, (validUrls.size - 1).coerceAtLeast(0))
    }

    val pagerState = rememberPagerState(initialPage = safeInitialIndex) { validUrls.size }
    // Mirrors the scale of the current page only; it decides whether swiping and the arrows are
    // enabled.
    var currentScale by remember { mutableFloatStateOf(1f) }
    val scope = rememberCoroutineScope()

    // Arrows are faded rather than removed; they auto-hide after a quiet period.
    var arrowsVisible by remember { mutableStateOf(true) }
    // Incrementing this restarts the effect below, which shows the arrows again and starts a fresh
    // hide timer; image taps and arrow clicks increment it.
    var revealTick by remember { mutableIntStateOf(0) }
    // A change of either key cancels the pending delay, so the arrows hide only after
    // ARROW_AUTO_HIDE_MS with no page change and no tap.
    LaunchedEffect(pagerState.currentPage, revealTick) {
        arrowsVisible = true
        delay(ARROW_AUTO_HIDE_MS)
        arrowsVisible = false
    }
    // The alpha only feeds Modifier.alpha on the arrows, so an arrow that has faded out still
    // receives clicks.
    val arrowAlpha by animateFloatAsState(
        targetValue = if (arrowsVisible) 1f else 0f,
        animationSpec = tween(400),
    )

    // Turning off the platform default width lets the black backdrop cover the whole window
    // instead of a narrow dialog.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(Unit) {
                    // A tap that reaches this backdrop detector closes the dialog.
                    detectTapGestures(onTap = { onDismiss() })
                },
            contentAlignment = Alignment.Center,
        ) {
            // Swiping is allowed only up to a scale of 1.05, so a drag on a zoomed image pans it
            // instead of turning the page; a pinch that settles at 1.03 still allows swiping.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize().desktopDragScroll(pagerState, Orientation.Horizontal),
                userScrollEnabled = currentScale <= 1.05f,
            ) { page ->
                val url = validUrls[page]
                // Adjacent pages may be composed too, so each page needs to know whether it is the
                // one on screen.
                val isCurrentPage = page == pagerState.currentPage
                ZoomableImagePage(
                    url = url,
                    isCurrentPage = isCurrentPage,
                    onScaleChanged = { scale ->
                        if (page == pagerState.currentPage) {
                            // Reports from pages that are not current are ignored, so only the
                            // visible page controls currentScale.
                            currentScale = scale
                        }
                    },
                    onTap = { revealTick += 1 },
                )
            }

            // Top bar: title left, close right
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Black.copy(alpha = 0.75f),
                                Color.Black.copy(alpha = 0.35f),
                                Color.Transparent,
                            ),
                        ),
                    )
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // With several images the bar shows the current page's optional title above a
                    // counter; the third of five images reads "3 / 5".
                    if (validUrls.size > 1) {
                        Column(
                            modifier = Modifier.weight(1f).padding(start = 12.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // A missing or blank title is skipped, but the counter is still shown.
                            val title = titles?.getOrNull(pagerState.currentPage)
                            if (!title.isNullOrBlank()) {
                                Text(
                                    text = title,
                                    color = Color.White,
                                    style = MaterialTheme.typography.titleSmall,
                                    fontWeight = FontWeight.Medium,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                            Text(
                                text = "${pagerState.currentPage + 1} / ${validUrls.size}",
                                color = Color.White.copy(alpha = 0.8f),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    } else {
                        // With one image only the first title is used. Without it, the weighted
                        // Spacer still pushes the close button to the right edge.
                        val singleTitle = titles?.getOrNull(0)
                        if (!singleTitle.isNullOrBlank()) {
                            Text(
                                text = singleTitle,
                                modifier = Modifier.weight(1f).padding(start = 12.dp),
                                color = Color.White,
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Medium,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        } else {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }

                    // The close button calls onDismiss directly, without going through the
                    // backdrop tap.
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.4f)),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = null,
                            tint = Color.White,
                        )
                    }
                }
            }

            // Navigation arrows (only when not zoomed)
            if (validUrls.size > 1 && currentScale <= 1.05f) {
                // There is no previous arrow on the first page and no next arrow on the last page.
                // The target page is computed from currentPage at the moment of the click.
                if (pagerState.currentPage > 0) {
                    IconButton(
                        onClick = {
                            revealTick += 1
                            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
                        },
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 12.dp)
                            .alpha(arrowAlpha)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.45f)),
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                            contentDescription = null,
                            tint = Color.White,
                        )
                    }
                }
                // For the last index, validUrls.size - 1 is used; e.g. with 4 images the next
                // arrow shows on pages 0 to 2.
                if (pagerState.currentPage < validUrls.size - 1) {
                    IconButton(
                        onClick = {
                            revealTick += 1
                            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                        },
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 12.dp)
                            .alpha(arrowAlpha)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.45f)),
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = null,
                            tint = Color.White,
                        )
                    }
                }
            }
        }
    }
}

/**
 * How far (in px) the image content may be dragged from the centre in each direction.
 * Without [crop] the drawn content is contained (letterboxed); with [crop] it fills and exceeds the viewport.
 */
internal fun zoomPanBounds(
    viewportWidth: Float,
    viewportHeight: Float,
    imageWidth: Float,
    imageHeight: Float,
    scale: Float,
    crop: Boolean,
): Size {
    // Any non-positive size, or a scale of 1 or less, yields zero bounds, which pins the image to
    // the centre.
    if (viewportWidth <= 0f || viewportHeight <= 0f || imageWidth <= 0f || imageHeight <= 0f || scale <= 1f) {
        return Size.Zero
    }
    // The contained size fits the whole image inside the viewport, and the covered size fills the
    // viewport on both axes. Both keep the image's aspect ratio.
    val imageRatio = imageWidth / imageHeight
    val containedWidth = minOf(viewportWidth, viewportHeight * imageRatio)
    val containedHeight = containedWidth / imageRatio
    val coveredWidth = maxOf(viewportWidth, viewportHeight * imageRatio)
    val coveredHeight = coveredWidth / imageRatio
    // Example: a 1000x800 viewport with a 2000x1000 image gives contained 1000x500 and covered
    // 1600x800. At scale 2 the drawn size is 2000x1000 without crop and 3200x1600 with crop.
    val drawnWidth = (if (crop) coveredWidth else containedWidth) * scale
    val drawnHeight = (if (crop) coveredHeight else containedHeight) * scale
    // Scaling happens around the centre, so only half of the overflow is available on each side.
    // The example gives (500, 100), or (1100, 400) with crop. An axis that still fits inside the
    // viewport is clamped to 0, so it cannot be panned.
    return Size(
        width = ((drawnWidth - viewportWidth) / 2f).coerceAtLeast(0f),
        height = ((drawnHeight - viewportHeight) / 2f).coerceAtLeast(0f),
    )
}

/**
 * Holds one page's zoom (never below 1), its pan offset and its laid-out viewport size, and picks
 * a painter or bitmap, an error message or a spinner.
 */
@Composable
fun ZoomableImagePage(
    url: String,
    isCurrentPage: Boolean,
    onScaleChanged: (Float) -> Unit,
    onTap: () -> Unit = {},
    onLongPress: (() -> Unit)? = null,
    contentScale: ContentScale = ContentScale.Fit,
    crop: Boolean = false,
) {
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    var imageSize by remember { mutableStateOf(IntSize.Zero) }
    // Keyed on url, so a new URL clears an earlier timeout.
    var loadTimedOut by remember(url) { mutableStateOf(false) }

    // When the page stops being current its zoom and pan reset, so it opens unzoomed the next time
    // it is shown.
    LaunchedEffect(isCurrentPage) {
        if (!isCurrentPage) {
            scale = 1f
            offset = Offset.Zero
            onScaleChanged(1f)
        }
    }

    // Only these two prefixes count as remote. Every other string, including other schemes, goes
    // to rememberLocalImage.
    val isRemote = remember(url) { url.startsWith("http://") || url.startsWith("https://") }
    val localBitmap = if (!isRemote) rememberLocalImage(url) else null
    val remotePainter: Painter? = if (isRemote) rememberImagePainter(url) else null

    // Stays null until a local bitmap exists or the remote painter reports a positive size; while
    // null, panning is limited to zero bounds.
    val intrinsicSize = run {
        when {
            localBitmap != null -> Size(localBitmap.width.toFloat(), localBitmap.height.toFloat())
            remotePainter != null -> remotePainter.intrinsicSize.takeIf { it.width > 0f && it.height > 0f }
            else -> null
        }
    }

    // Clamp the pan so the image can never be dragged off-screen.
    LaunchedEffect(scale, intrinsicSize, imageSize, crop) {
        // Both the image size and the viewport size are needed. The offset is written only when it
        // lies outside the bounds; e.g. zooming back to 1 makes the bounds zero and snaps the
        // image to the centre.
        if (intrinsicSize != null && imageSize.width != 0 && imageSize.height != 0) {
            val bounds = zoomPanBounds(
                viewportWidth = imageSize.width.toFloat(),
                viewportHeight = imageSize.height.toFloat(),
                imageWidth = intrinsicSize.width,
                imageHeight = intrinsicSize.height,
                scale = scale,
                crop = crop,
            )
            if (abs(offset.x) > bounds.width || abs(offset.y) > bounds.height) {
                offset = Offset(
                    x = offset.x.coerceIn(-bounds.width, bounds.width),
                    y = offset.y.coerceIn(-bounds.height, bounds.height),
                )
            }
        }
    }

    // Only local loads can time out. If no bitmap has arrived after 2500 ms the error is shown,
    // but a bitmap that arrives later still wins, because the bitmap branch comes first in the
    // when below.
    LaunchedEffect(url, localBitmap) {
        if (!isRemote && localBitmap == null) {
            delay(2500)
            loadTimedOut = true
        }
    }

    // onSizeChanged comes before graphicsLayer, so imageSize is the unscaled layout size, which
    // serves as the viewport for zoomPanBounds.
    val imageModifier = Modifier
        .fillMaxSize()
        .onSizeChanged { imageSize = it }
        .graphicsLayer(
            scaleX = scale,
            scaleY = scale,
            translationX = offset.x,
            translationY = offset.y,
        )
        .pointerInput(intrinsicSize) {
            // Pinch zooms; dragging pans while zoomed, within the pan bounds.
            awaitEachGesture {
                // Not requiring an unconsumed down lets this loop start even when another detector
                // has already consumed the first touch.
                awaitFirstDown(requireUnconsumed = false)
                do {
                    val event = awaitPointerEvent()
                    val zoom = event.calculateZoom()
                    // A single finger gives a zoom of exactly 1, so only a pinch changes the
                    // scale. The scale has a floor of 1 and no upper limit.
                    if (zoom != 1f) {
                        scale = (scale * zoom).coerceAtLeast(1f)
                        onScaleChanged(scale)
                    }
                    // At scale 1 events are left unconsumed, so the pager can swipe and tap
                    // detectors can fire. Once zoomed, pans are multiplied by the scale and
                    // clamped to the bounds.
                    if (scale > 1f) {
                        val bounds = if (intrinsicSize != null) {
                            zoomPanBounds(
                                viewportWidth = imageSize.width.toFloat(),
                                viewportHeight = imageSize.height.toFloat(),
                                imageWidth = intrinsicSize.width,
                                imageHeight = intrinsicSize.height,
                                scale = scale,
                                crop = crop,
                            )
                        } else {
                            Size.Zero
                        }
                        val pan = event.calculatePan()
                        offset = Offset(
                            x = (offset.x + pan.x * scale).coerceIn(-bounds.width, bounds.width),
                            y = (offset.y + pan.y * scale).coerceIn(-bounds.height, bounds.height),
                        )
                        // Consuming the changes stops the pager and the tap detectors from acting
                        // on a pan of a zoomed image.
                        event.changes.forEach { it.consume() }
                    }
                } while (event.changes.any { it.pressed })
            }
        }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // A double-tap above 1.5 returns to 1, and otherwise jumps to 2.5; e.g. after
                // pinching to 1.3, a double-tap gives 2.5. Either way the offset is recentred.
                detectTapGestures(
                    onDoubleTap = {
                        val newScale = if (scale > 1.5f) 1f else 2.5f
                        scale = newScale
                        offset = Offset.Zero
                        onScaleChanged(newScale)
                    },
                    onLongPress = {
                        onLongPress?.invoke()
                    },
                    onTap = {
                        onTap()
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The branches are checked in order: remote painter, local bitmap, the error after the
        // timeout, then the spinner while waiting.
        when {
            isRemote && remotePainter != null -> {
                Image(
                    painter = remotePainter,
                    contentDescription = null,
                    modifier = imageModifier,
                    contentScale = contentScale,
                )
            }
            !isRemote && localBitmap != null -> {
                Image(
                    bitmap = localBitmap,
                    contentDescription = null,
                    modifier = imageModifier,
                    contentScale = contentScale,
                )
            }
            loadTimedOut -> {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = Icons.Default.Image,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = Color.White.copy(alpha = 0.4f),
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource("book_details_failed_to_load"),
                        color = Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            else -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(44.dp),
                    color = Color.White.copy(alpha = 0.7f),
                )
            }
        }
    }
}

@Preview
@Composable
private fun ZoomableImageDialogPreview() {
    // The preview passes a null URL, so the overload returns early and nothing is drawn.
    LibrarianTheme {
        ZoomableImageDialog(imageUrl = null, onDismiss = {})
    }
}
