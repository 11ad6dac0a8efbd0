/*
 * Shows a pager whose page 0 is the book's cover and whose later pages are gallery images, built
 * off the main thread from the playback content path, while the cover URL is resolved separately.
 * Once the list exists, effects publish the shown image to LocalCurrentGalleryImage, rotate pages
 * on a timer while playing, or jump to the image whose file-name marker matches the playback
 * position or chapter. Any missing dependency, null path, failed indexing or empty list renders
 * the caller's fallback instead. currentChapterOrdinal supplies the chapter number that the
 * CHAPTER follow mode matches against.
 */
package com.draroren.librarian.ui.screens.player.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draroren.librarian.domain.cover.CoverImageResolver
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.player2.SkinElement
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.ZoomableImagePage
import com.draroren.librarian.ui.components.resolveBookCoverPath
import com.draroren.librarian.ui.screens.player.LocalCurrentGalleryImage
import com.draroren.librarian.ui.screens.player.PlaybackState
import com.draroren.librarian.ui.util.desktopDragScroll
import com.draroren.librarian.ui.util.stringResource
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.koin.mp.KoinPlatformTools

@Composable
fun CoverImageGallery(
    element: SkinElement,
    config: GalleryConfig,
    playbackState: PlaybackState,
    contentScale: ContentScale,
    shape: Shape,
    modifier: Modifier,
    onAction: (String) -> Unit,
    fallback: @Composable () -> Unit,
    swipeOrientation: Orientation = Orientation.Horizontal,
    indexAlignment: Alignment = Alignment.BottomEnd,
    infoTextColor: Color = Color.White,
) {
    // The Koin lookup is wrapped in runCatching so a missing binding yields null instead of
    // throwing, and it is remembered so the lookup is not repeated on recomposition.
    val fileOps = remember {
        runCatching { KoinPlatformTools.defaultContext().get().get<PlatformFileOperations>() }.getOrNull()
    }
    // No gallery can be built without file operations, so only the fallback renders.
    if (fileOps == null) { fallback(); return }

    val path = playbackState.contentPath
    val bookId = playbackState.bookId
    // The state holder is recreated when path or bookId changes, so a previous book's list is
    // never shown for the new one; the effect also reruns when config changes.
    val items by remember(path, bookId) { mutableStateOf<List<GalleryImage>?>(null) }.also { state ->
        LaunchedEffect(path, bookId, config) {
            // The list is cleared before reindexing, so the gallery shows the fallback during
            // indexing rather than the old images.
            state.value = null
            if (path == null) return@LaunchedEffect
            // Indexing runs on Dispatchers.Default and receives the cover's file name. Any failure
            // is logged and becomes null, which leads to the fallback below.
            state.value = try {
                withContext(Dispatchers.Default) { GalleryImages.buildGalleryList(fileOps, path, playbackState.bookId, config, GalleryImages.fileNameOf(playbackState.localCoverPath)) }
            } catch (e: Throwable) {
                Napier.w("CoverImageGallery: indexing failed for $path", e)
                null
            }
        }
    }

    val resolver = remember {
        runCatching { KoinPlatformTools.defaultContext().get().get<CoverImageResolver>() }.getOrNull()
    }
    val settingsManager = remember {
        runCatching { KoinPlatformTools.defaultContext().get().get<SettingsManager>() }.getOrNull()
    }
    val coverUrl by remember(playbackState.localCoverPath, playbackState.remoteCoverUrl) {
        mutableStateOf<String?>(null)
    }.also { state ->
        LaunchedEffect(playbackState.localCoverPath, playbackState.remoteCoverUrl, resolver, settingsManager) {
            val localCoverPath = playbackState.localCoverPath
            // A value that already looks like a content or file URI, an absolute path or an
            // HTTP(S) URL is used as-is. For example, "/books/a/cover.jpg" goes straight into
            // state, while a relative name goes through the resolver.
            val directCoverUrl = localCoverPath?.takeIf { value ->
                value.isNotBlank() && (
                    value.startsWith("content://") ||
                        value.startsWith("file") ||
                        value.startsWith("/") ||
                        value.startsWith("http")
                    )
            }
            if (directCoverUrl != null) {
                state.value = directCoverUrl
                return@LaunchedEffect
            }

            // Only the first settings emission is read to get the library root. A missing resolver
            // or any error leaves the URL null, and page 0 then renders the fallback.
            state.value = try {
                val settings = settingsManager?.settings?.first()
                val libraryRoot = settings?.localLibraryPath
                resolver?.let { r ->
                    resolveBookCoverPath(r, localCoverPath, libraryRoot, playbackState.remoteCoverUrl)
                }
            } catch (e: Throwable) {
                null
            }
        }
    }

    val images = items
    // Both null (still loading, failed or no path) and empty lists fall back, so the cover alone
    // never gets a pager.
    if (images.isNullOrEmpty()) { fallback(); return }

    // One extra page holds the cover, so 3 images give pageCount 4, with pages 0 to 3.
    val pageCount = images.size + 1
    // Keying on the list discards the pager state and all effects when a new list arrives, so the
    // start page is applied again.
    key(images) {
        // The +1 skips past the cover page; if initialIndex returns 2, the pager opens on page 3.
        val startPage = when (config.start) {
            GalleryOrder.Start.FIRST -> 0
            GalleryOrder.Start.LAST_UPDATED -> GalleryOrder.initialIndex(images, config.start) + 1
        }
        val pagerState = rememberPagerState(initialPage = startPage, pageCount = { pageCount })

        // Changes whenever the pager's scrolling state settles; restarts the rotation timer.
        val swipeRestartTick = remember(images) { mutableIntStateOf(0) }
        val currentGalleryImage = LocalCurrentGalleryImage.current
        // The cover page publishes null and image pages publish their path, so image N sits at
        // page N+1.
        LaunchedEffect(pagerState.currentPage, images, currentGalleryImage) {
            val page = pagerState.currentPage
            currentGalleryImage?.update(if (page == 0) null else images[page - 1].path)
        }
        // snapshotFlow emits the initial false, so the tick rises once at start. After that it
        // rises each time a scroll, manual or animated, settles, which relaunches the rotation
        // effect.
        LaunchedEffect(pagerState) {
            snapshotFlow { pagerState.isScrollInProgress }
                .distinctUntilChanged()
                .collect { scrolling -> if (!scrolling) swipeRestartTick.intValue++ }
        }

        // Timed rotation: advance every configured N seconds while playing;
        // '0' means swipe-only (no rotation). Keyed on the swipe tick so the
        // timer restarts from the settled page.
        if (config.rotationSeconds > 0) {
            // Relaunching cancels the pending delay, so pausing stops rotation at once and a
            // settled swipe starts a fresh full interval. A single page has nothing to rotate to.
            LaunchedEffect(images, config.rotationSeconds, playbackState.isPlaying, swipeRestartTick.intValue) {
                if (!playbackState.isPlaying || pageCount < 2) return@LaunchedEffect
                while (true) {
                    // For example, rotationSeconds 5 waits 5000 ms between advances.
                    delay(config.rotationSeconds * 1000L)
                    // The modulo wraps back to the cover: with pageCount 4, page 3 advances to 0.
                    val next = (pagerState.currentPage + 1) % pageCount
                    // The animated scroll itself settles and bumps the tick, so the loop is
                    // relaunched after every advance and the interval counts from the new page.
                    if (next != pagerState.currentPage) pagerState.animateScrollToPage(next)
                }
            }
        }

        // Timeline follow: jump to the image matching the playback position
        // by its embedded timestamp. Skipped when no image carries a marker.
        if (config.follow == GalleryFollow.POSITION) {
            LaunchedEffect(images, config.follow, playbackState.currentPositionMs) {
                // Without a known position, this effect does nothing.
                val pos = playbackState.currentPositionMs ?: return@LaunchedEffect
                // Each image is paired with its page number, index + 1, and the timestamp parsed
                // from its name; names without a marker give null.
                val sequence = images.mapIndexed { index, image ->
                    (index + 1) to GalleryMarkers.parse(image.name).timeMs
                }
                if (sequence.none { it.second != null }) return@LaunchedEffect
                // The result is floored at 1 so position following never lands on the cover page.
                val idx = GalleryOrder.indexForValue(sequence, pos).coerceAtLeast(1)
                // The effect reruns on every position change, so scrolling only when the target
                // differs avoids restarting the animation each time.
                if (idx != pagerState.currentPage) {
                    pagerState.animateScrollToPage(idx)
                }
            }
        }

        // Same as POSITION but matches images to the current chapter number.
        // Books whose chapter can't be determined stay where they are.
        if (config.follow == GalleryFollow.CHAPTER) {
            // The effect reruns on title, position or chapter-list changes, because any of them
            // can move the current chapter.
            LaunchedEffect(
                images,
                config.follow,
                playbackState.chapterTitle,
                playbackState.currentPositionMs,
                playbackState.chapters,
            ) {
                // If no chapter ordinal can be found, the page is left unchanged.
                val current = currentChapterOrdinal(playbackState) ?: return@LaunchedEffect
                val sequence = images.mapIndexed { index, image ->
                    (index + 1) to GalleryMarkers.parse(image.name).chapter
                }
                if (sequence.none { it.second != null }) return@LaunchedEffect
                // As with position follow, page 0 is excluded and the pair's first value is
                // already a page number.
                val idx = GalleryOrder.indexForValue(sequence, current).coerceAtLeast(1)
                if (idx != pagerState.currentPage) pagerState.animateScrollToPage(idx)
            }
        }

        // An element-level action takes precedence over the tap gesture's action.
        val tapAction = element.action ?: element.gestures?.tap
        val longPressAction = element.gestures?.longPress
        // page 0 = the cover. Zooming the current page disables the pager's swipe.
        val currentScale = remember(pagerState) { mutableFloatStateOf(1f) }

        Box(modifier = modifier.fillMaxSize().clip(shape)) {
            // When info sits above the image, the pager is pushed down by exactly the height of
            // the 32 dp info row.
            val pagerMod = Modifier
                .fillMaxSize()
                .then(if (config.infoAboveImage) Modifier.padding(top = 32.dp) else Modifier)
            val pageContent: @Composable (Int) -> Unit = { page ->
                if (page == 0 && coverUrl.isNullOrBlank()) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(tapAction, longPressAction) {
                                detectTapGestures(
                                    onLongPress = longPressAction?.let { action -> { _: Offset -> onAction(action) } },
                                    onTap = tapAction?.let { action -> { _: Offset -> onAction(action) } },
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        fallback()
                    }
                } else {
                    // Page 0 reaches this branch only when coverUrl is non-blank; image pages
                    // index the list at page - 1.
                    val pagePath = if (page == 0) coverUrl!! else images[page - 1].path
                    // Scale reports from non-current pages are ignored, so an off-screen page
                    // cannot block swiping. The last flag is true only for Crop or FillBounds.
                    ZoomableImagePage(
                        pagePath,
                        page == pagerState.currentPage,
                        { scale -> if (page == pagerState.currentPage) currentScale.floatValue = scale },
                        { if (tapAction != null) onAction(tapAction) },
                        longPressAction?.let { action -> { onAction(action) } },
                        contentScale,
                        contentScale == ContentScale.Crop ||
                            contentScale == ContentScale.FillBounds,
                    )
                }
            }
            // Scales up to 1.05 still count as unzoomed, so swiping stays enabled until the page
            // is clearly zoomed in.
            val isZoomed = currentScale.floatValue > 1.05f
            // Only an explicit Vertical orientation uses the vertical pager; any other value gets
            // the horizontal one.
            if (swipeOrientation == Orientation.Vertical) {
                VerticalPager(
                    state = pagerState,
                    modifier = pagerMod.desktopDragScroll(pagerState, Orientation.Vertical),
                    userScrollEnabled = !isZoomed,
                ) { page -> pageContent(page) }
            } else {
                HorizontalPager(
                    state = pagerState,
                    modifier = pagerMod.desktopDragScroll(pagerState, Orientation.Horizontal),
                    userScrollEnabled = !isZoomed,
                ) { page -> pageContent(page) }
            }

            // The cover page shows the local cover's file name, and image pages show the image
            // name.
            val currentFilename = if (config.showFilename) {
                if (pagerState.currentPage == 0) {
                    GalleryImages.fileNameOf(playbackState.localCoverPath)
                } else {
                    // The index is clamped to the last image, so a current page past the list's
                    // end still yields a name instead of an out-of-range access.
                    images[(pagerState.currentPage - 1).coerceAtMost(images.size - 1)].name
                }
            } else null

            if (config.infoAboveImage) {
                // The file name takes the remaining width and is ellipsized, so the index text
                // stays visible at the row's end.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .height(32.dp)
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = currentFilename.orEmpty(),
                        color = infoTextColor,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                    if (config.showIndex) {
                        // The arguments are the 1-based page and the total including the cover, so
                        // the first image on a 3-image list reads as page 2 of 4.
                        Text(
                            text = stringResource("player_gallery_index_fmt", pagerState.currentPage + 1, pageCount),
                            color = infoTextColor,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            } else {
                // In the overlay layout, the name badge appears only when showFilename produced a
                // name.
                currentFilename?.let { name ->
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(6.dp)
                            .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    ) {
                        Text(
                            text = name,
                            color = Color.White,
                            fontSize = 10.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.widthIn(max = 220.dp),
                        )
                    }
                }
            }
            // The overlay index badge is placed at the caller's indexAlignment, which defaults to
            // the bottom end, opposite the name badge.
            if (config.showIndex && !config.infoAboveImage) {
                Box(
                    modifier = Modifier
                        .align(indexAlignment)
                        .padding(6.dp)
                        .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    Text(
                        text = stringResource("player_gallery_index_fmt", pagerState.currentPage + 1, pageCount),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/** The playhead's chapter ordinal (1-based): positional when chapter data
 *  exists, else parsed from the title, else matched by title among the
 *  chapter list. Null when the book can't be placed in a chapter at all. */
fun currentChapterOrdinal(state: PlaybackState): Int? {
    val position = state.currentPositionMs
    // Positional lookup takes the last chapter starting at or before the playhead. For example,
    // starts 0, 60000 and 120000 with position 90000 give index 1, so the result is 2.
    if (position != null && state.chapters.isNotEmpty()) {
        val idx = state.chapters.indexOfLast { it.startTimeMs <= position }
        // A position before the first chapter's start gives -1 and falls through to the
        // title-based lookups.
        if (idx >= 0) return idx + 1
    }
    // A chapter number parsed from the title wins; otherwise an exact title match in the list is
    // converted to 1-based, and no match returns null.
    return GalleryMarkers.chapterFromTitle(state.chapterTitle) ?: state.chapters
        .indexOfFirst { it.title == state.chapterTitle }
        .takeIf { it >= 0 }
        ?.plus(1)
}
