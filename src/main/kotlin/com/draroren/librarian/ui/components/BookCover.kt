/*
 * Renders book cover thumbnails and an editable reading-progress cover from a local file, a remote
 * URL or a bundled demo image. `resolveBookCoverPath` picks one image path, and `BookCover` draws
 * a lettered placeholder with that image layered on top once it loads. `ProgressBookCover` wraps
 * the cover in tap and long-press handling. It chooses between `BookCover` and
 * `ProgressOverlayBookCover`, which adds a darkening, masking or fading overlay at the current
 * progress. When the parent sets `isOverlayActive`, `SliderOverlay` appears and
 * `awaitSliderGesture` turns a drag into progress fractions. Those fractions are stored locally
 * and forwarded through the callbacks.
 */
package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.cover.CoverImageResolver
import com.draroren.librarian.util.ApiBaseUrl
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.foundation.gestures.awaitFirstDown
import org.jetbrains.compose.resources.ResourceItem
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.util.rememberLocalImage
import com.draroren.librarian.ui.util.stringResource
import com.seiko.imageloader.rememberImageAction
import com.seiko.imageloader.rememberImageActionPainter
import com.seiko.imageloader.model.ImageAction
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.koinInject
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import com.draroren.librarian.domain.settings.ProgressOverlayDirection
import androidx.compose.foundation.Canvas
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.geometry.Size
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Density
import com.draroren.librarian.ui.theme.LibrarianTheme

/**
 * Identifier of the bundled demo cover as a resource-scheme path.
 */
private const val DEMO_MARTIAN_COVER_RESOURCE_PATH = "resource://drawable/demo_martian_cover"

/**
 * Built lazily through the internal resources API. It has a single item with no qualifiers,
 * pointing at the demo PNG under the generated resource root.
 */
@OptIn(InternalResourceApi::class)
private val DemoMartianCoverResource: DrawableResource by lazy {
    DrawableResource(
        id = "drawable:demo_martian_cover",
        items = setOf(
            ResourceItem(
                setOf(),
                "${GENERATED_RESOURCE_ROOT}drawable/demo_martian_cover.png",
                -1,
                -1,
            ),
        ),
    )
}

/**
 * Order of preference: an http(s) local path is used directly, then the resolver's local file
 * result, then the remote URL. Returns null when all three give nothing.
 */
fun resolveBookCoverPath(
    coverResolver: CoverImageResolver,
    localCoverPath: String?,
    libraryRoot: String?,
    remoteCoverUrl: String?,
): String? {
    // The null-safe `isNotBlank() == true` check lets the `!!` below rely on a non-null value.
    val localIsRemote = localCoverPath?.isNotBlank() == true &&
        (
            localCoverPath.startsWith("http://") ||
                localCoverPath.startsWith("https://")
            )

    if (localIsRemote) {
        return upgradeToHttps(localCoverPath!!)
    }

    // Only a non-blank resolver result wins; a blank or null one falls through to the remote URL.
    val resolvedLocal = coverResolver.resolveCoverPath(localCoverPath, libraryRoot)
    if (!resolvedLocal.isNullOrBlank()) return resolvedLocal
    return remoteCoverUrl?.takeIf { it.isNotBlank() }?.let(::resolveRemoteCoverUrl)
}

/**
 * Only the scheme is rewritten; any other string, including one already on https, is returned as
 * is.
 */
private fun upgradeToHttps(url: String): String =
    if (url.startsWith("http://")) "https://" + url.removePrefix("http://") else url

// Relative paths are resolved against the site root, i.e. the API base URL without its "/api/" part.
private fun resolveRemoteCoverUrl(url: String): String {
    val trimmed = url.trim()
    if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
        return upgradeToHttps(trimmed)
    }
    val apiBase = ApiBaseUrl.get()
    // If the base has no "/api/", `substringBefore` returns it whole. If the base starts with
    // "/api/", the empty result falls back to the whole base. E.g. "<site>/api/v1" gives "<site>".
    val base = apiBase.substringBefore("/api/").ifBlank { apiBase }
    // Guarantees exactly one slash at the join: "covers/1.jpg" and "/covers/1.jpg" both become
    // "<site>/covers/1.jpg".
    val path = if (trimmed.startsWith('/')) trimmed else "/$trimmed"
    return upgradeToHttps("$base$path")
}

private const val GENERATED_RESOURCE_ROOT = "composeResources/jalsatia.composeapp.generated.resources/"

@Composable
fun BookCover(
    localCoverPath: String? = null,
    title: String = "",
    modifier: Modifier = Modifier,
    size: BookCoverSize = BookCoverSize.Medium,
    cornerRadius: Dp = 8.dp,
    remoteCoverUrl: String? = null,
    localPath: String? = null,
    coverPath: String? = null,
    remoteUrl: String? = null,
    coverUrl: String? = null,
    contentDescription: String? = null,
) {
    // Callers name the inputs localPath/coverPath, remoteUrl/coverUrl and contentDescription too.
    val localCoverPath = localCoverPath ?: localPath ?: coverPath
    // Alias precedence matches the local path: `remoteCoverUrl`, then `remoteUrl`, then
    // `coverUrl`.
    val remoteCoverUrl = remoteCoverUrl ?: remoteUrl ?: coverUrl
    // A non-null `contentDescription` replaces the title everywhere below, including the
    // placeholder letter.
    val title = contentDescription ?: title
    // In inspection mode no Koin lookups are made, so the resolver and settings manager stay null.
    val isPreview = LocalInspectionMode.current
    
    // Default box size per size class, used only when the caller's modifier does not size the
    // cover itself.
    val (boxWidth, boxHeight) = when (size) {
        BookCoverSize.Small -> 36.dp to 48.dp
        BookCoverSize.Medium -> 44.dp to 60.dp
        BookCoverSize.Large -> 96.dp to 128.dp
        BookCoverSize.ExtraLarge -> 160.dp to 200.dp
    }
    
    // Font size of the placeholder letter, scaled with the box.
    val fontSize = when(size) {
        BookCoverSize.Small -> 10.sp
        BookCoverSize.Medium -> 12.sp
        BookCoverSize.Large -> 16.sp
        BookCoverSize.ExtraLarge -> 24.sp
    }

    // Injection is skipped in previews because no dependency graph is available there.
    val settingsManager = if (isPreview) null else koinInject<SettingsManager>()
    val coverResolver = if (isPreview) null else koinInject<CoverImageResolver>()
    val settingsFlow = settingsManager?.settings
    // Without a manager, a throwaway flow of default settings stands in. The initial value is read
    // from the real flow when it exists, so the first frame already uses the current settings.
    val settings by (settingsFlow ?: MutableStateFlow(AppSettings()))
        .collectAsState(settingsFlow?.value ?: AppSettings())
    val libraryRoot = if (isPreview) null else settings.localLibraryPath
    // Re-resolved only when an input or the resolver changes. Without a resolver (preview), only
    // the remote URL can produce a path.
    val resolvedCoverPath = remember(localCoverPath, libraryRoot, remoteCoverUrl, coverResolver) {
        if (coverResolver != null) {
            resolveBookCoverPath(
                coverResolver = coverResolver,
                localCoverPath = localCoverPath,
                libraryRoot = libraryRoot,
                remoteCoverUrl = remoteCoverUrl
            )
        } else {
            remoteCoverUrl?.takeIf { it.isNotBlank() }?.let(::resolveRemoteCoverUrl)
        }
    }
    // The demo cover is matched by the raw local path, before any resolution.
    val isDemoMartianCover = localCoverPath == "resource://drawable/demo_martian_cover"
    
    // A modifier that already fills or sizes the cover is used unchanged.
    val isFullWidth = remember(modifier) {
        // Detects the `fillMaxSize`/`size` element classes by simple name and stops testing once
        // one matches.
        modifier.foldIn(false) { acc, element ->
            if (acc) acc else element::class.simpleName.let { it == "FillElement" || it == "SizeElement" }
        }
    }
    // A self-sizing modifier gets no fixed size or rounded clip, and the placeholder below then
    // uses square corners.
    val containerModifier = if (isFullWidth) modifier
    else modifier.size(boxWidth, boxHeight).clip(RoundedCornerShape(cornerRadius))

    // The placeholder is drawn first and the image on top in the same box, so the letter stays
    // visible while loading, on failure and when no path resolves.
    Box(containerModifier) {
        BookCoverPlaceholder(
            title,
            Modifier.fillMaxSize(),
            if (isFullWidth) 0.dp else cornerRadius,
            fontSize
        )
        if (isDemoMartianCover) {
            Image(
                painter = painterResource(DemoMartianCoverResource),
                contentDescription = stringResource("cover_for_book_cd", title),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Logs only when some input was given but nothing resolved. A bare local path counts
            // only once a library root is known.
            val shouldLog = resolvedCoverPath.isNullOrBlank() &&
                (!remoteCoverUrl.isNullOrBlank() || (!localCoverPath.isNullOrBlank() && !libraryRoot.isNullOrBlank()))
            if (shouldLog) {
                // Keyed on the inputs, so the message is written once per combination rather than
                // on each recomposition.
                LaunchedEffect(localCoverPath, remoteCoverUrl, libraryRoot) {
                    Napier.d(
                        "Cover path present but unresolved: title='$title' localCoverPath='$localCoverPath' remoteCoverUrl='$remoteCoverUrl' libraryRoot='$libraryRoot'",
                        tag = "BookCover"
                    )
                }
            }
            val effectivePath = resolvedCoverPath?.takeIf { it.isNotBlank() }
            if (effectivePath != null) {
                // The scheme decides the loader: web addresses go to the image loader, everything
                // else is read as a local file.
                val isRemote = effectivePath.startsWith("http://") || effectivePath.startsWith("https://")
                if (isRemote) {
                    // Delegated state that changes as the loader reports loading, success or
                    // failure for this URL.
                    val imageAction by rememberImageAction(effectivePath)
                    // The query string is cut off before the URL reaches the logs.
                    val loggablePath = remember(effectivePath) { effectivePath.substringBefore('?') }
                    // Runs again on each new action, so each success or failure is logged once.
                    LaunchedEffect(imageAction) {
                        when (imageAction) {
                            is ImageAction.Success -> Napier.d("OK: $loggablePath", tag = "BookCover")
                            is ImageAction.Failure -> {
                                // The explicit cast is required because a delegated property
                                // cannot be smart-cast.
                                val failure = (imageAction as ImageAction.Failure).error
                                Napier.e(
                                    "Remote cover load failed: title='$title' url='$loggablePath' err=$failure",
                                    tag = "BookCover"
                                )
                            }
                            else -> Unit
                        }
                    }
                    // Only a successful load is drawn; other states leave the placeholder showing.
                    if (imageAction is ImageAction.Success) {
                        Image(
                            painter = rememberImageActionPainter(imageAction),
                            contentDescription = stringResource("cover_for_book_cd", title),
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                } else {
                    // A null bitmap means the file could not be read into an image.
                    val bitmap = rememberLocalImage(effectivePath)
                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap,
                            contentDescription = stringResource("cover_for_book_cd", title),
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // An unreadable local file gets a faint book icon, half the size class's
                        // width, over the placeholder.
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Icon(
                                imageVector = Icons.Default.Book,
                                contentDescription = null,
                                modifier = Modifier.size(boxWidth * 0.5f),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f)
                            )
                        }
                    }
                }
            }
        }
    }
}

// Placeholder shown for a book without a cover: a tinted, rounded box with the
// title's first letter centred, or "?" when the title is blank.
@Composable
private fun BookCoverPlaceholder(
    title: String,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 8.dp,
    fontSize: TextUnit = 14.sp,
) {
    // Colours follow the system dark setting, not the current `MaterialTheme` scheme.
    val bg = if (isSystemInDarkTheme()) Color(0xFF1E1E1E) else Color(0xFFEEEEEE)
    val fg = if (isSystemInDarkTheme()) Color(0xFF87CEEB) else Color(0xFF1A237E)
    Box(
        modifier = modifier
            .background(bg, RoundedCornerShape(cornerRadius))
            .fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // `Char.uppercase()` returns a String, so "sample" shows "S".
        Text(
            text = title.takeIf { it.isNotBlank() }?.firstOrNull()?.uppercase() ?: "?",
            color = fg,
            fontSize = fontSize,
            style = MaterialTheme.typography.displayMedium,
        )
    }
}

// Book cover with optional progress overlay; long press activates an editable progress slider.
@Composable
fun ProgressBookCover(
    localCoverPath: String?,
    title: String,
    progress: Float,
    modifier: Modifier = Modifier,
    size: BookCoverSize = BookCoverSize.Medium,
    cornerRadius: Dp = 8.dp,
    showProgressOverlay: Boolean = false,
    overlayDirection: ProgressOverlayDirection = ProgressOverlayDirection.HORIZONTAL,
    overlayOpacity: Float = 0.6f,
    hideCover: Boolean = false,
    borderOnly: Boolean = false,
    onProgressChange: (Float) -> Unit = {},
    onTap: () -> Unit = {},
    isOverlayActive: Boolean = false,
    onOverlayActivate: () -> Unit = {},
    onDragStart: () -> Unit = {},
    onDragEnd: (Float) -> Unit = {},
    remoteCoverUrl: String? = null
) {
    // `isSliderActive` gates the slider, `currentProgress` is the displayed value, and
    // `componentSize` holds the measured pixel size the drag math needs.
    var isSliderActive by remember { mutableStateOf(false) }
    // Seeded once from `progress`. Later external values arrive only through the effect below.
    var currentProgress by remember { mutableStateOf(progress) }
    var componentSize by remember { mutableStateOf(IntSize.Zero) }
    // While a drag is live, incoming `progress` values are ignored so the parent's older value
    // does not make the line jump back.
    LaunchedEffect(progress) {
        // Only sync external progress when slider is NOT active
        if (!isSliderActive) {
            currentProgress = progress
        }
    }
    // The slider mirrors the parent's flag. A long press only asks via `onOverlayActivate`, and
    // the slider appears once the parent passes `isOverlayActive = true`.
    LaunchedEffect(isOverlayActive) {
        isSliderActive = isOverlayActive
    }
    // The size recorded here is what `SliderOverlay` divides pointer positions by.
    Box(
        modifier = modifier
            .onSizeChanged { componentSize = it }
            .pointerInput(isOverlayActive, onTap, onOverlayActivate) {
                // Keyed on `isOverlayActive` and the callbacks, so the detector restarts and its
                // tap check always sees the current flag.
                detectTapGestures(
                    onLongPress = {
                        onOverlayActivate()
                    },
                    onTap = {
                        // Only trigger plain tap if the overlay isn't active
                        if (!isOverlayActive) {
                            onTap()
                        }
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // `showProgressOverlay` decides whether progress is drawn over the cover at all. The
        // slider below is independent of it.
        if (showProgressOverlay) {
            ProgressOverlayBookCover(
                localCoverPath = localCoverPath,
                title = title,
                progress = currentProgress,
                size = size,
                cornerRadius = cornerRadius,
                overlayDirection = overlayDirection,
                overlayOpacity = overlayOpacity,
                hideCover = hideCover,
                borderOnly = borderOnly,
                modifier = Modifier.fillMaxSize(),
                remoteCoverUrl = remoteCoverUrl
            )
        } else {
            // Without an overlay, the cover alone fills this box.
            BookCover(
                localCoverPath = localCoverPath,
                title = title,
                modifier = Modifier.fillMaxSize(),
                size = size,
                cornerRadius = cornerRadius,
                remoteCoverUrl = remoteCoverUrl
            )
        }
        // When state becomes active, we show a slider overlay
        if (isSliderActive) {
            // Each drag step updates the local value first, so the cover redraws at once, and then
            // reports it upward.
            SliderOverlay(
                progress = currentProgress,
                direction = overlayDirection,
                componentSize = componentSize,
                onProgressChange = {
                    currentProgress = it
                    onProgressChange(it)
                },
                onDragStart = onDragStart,
                onDragEnd = onDragEnd,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

@Composable
private fun ProgressOverlayBookCover(
    localCoverPath: String?,
    title: String,
    progress: Float,
    size: BookCoverSize,
    cornerRadius: Dp,
    overlayDirection: ProgressOverlayDirection,
    overlayOpacity: Float,
    hideCover: Boolean = false,
    borderOnly: Boolean = false,
    modifier: Modifier = Modifier,
    remoteCoverUrl: String? = null,
) {
    // Must stay in step with the size table in `BookCover` so both variants measure alike.
    val (width, height) = when (size) {
        BookCoverSize.Small -> 36.dp to 48.dp
        BookCoverSize.Medium -> 44.dp to 60.dp
        BookCoverSize.Large -> 96.dp to 128.dp
        BookCoverSize.ExtraLarge -> 160.dp to 200.dp
    }

    // If modifier contains fill, size or aspect ratio elements, let them take precedence.
    // The incoming modifier then handles the core sizing and is only clipped to bounds.
    // Otherwise we apply the fixed size and the rounded shape here.
    val isFullWidth = modifier.toString().contains("FillElement") ||
        modifier.toString().contains("SizeElement") ||
        modifier.toString().contains("AspectRatioElement")

    // Used both to clip the outer box and to clip the inner layers when the cover has a fixed
    // size.
    val shape = RoundedCornerShape(cornerRadius)
    // `clipToBounds` in both branches keeps overlay drawing inside the cover's area.
    val finalModifier = if (isFullWidth) {
        modifier.clipToBounds()
    } else {
        modifier
            .size(width, height)
            .clip(shape)
            .clipToBounds()
    }

    // Inner covers get square corners when the outer modifier does the sizing, and the given
    // radius otherwise.
    val effectiveCornerRadius = if (isFullWidth) 0.dp else cornerRadius

    Box(
        modifier = finalModifier.background(Color.Transparent),
        contentAlignment = Alignment.TopStart,
    ) {
        // In border mode, the cover past the progress is hidden in the background colour.
        if (borderOnly) {
            // At progress 0 this box stays empty and transparent, so nothing of the cover shows.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (isFullWidth) Modifier else Modifier.clip(shape))
                    .background(Color.Transparent),
            ) {
                if (progress > 0f) {
                    // Read here because the `Canvas` draw lambda is not composable and cannot read
                    // the theme.
                    val backgroundColor = MaterialTheme.colorScheme.background
                    Box(modifier = Modifier.fillMaxSize()) {
                        BookCover(
                            localCoverPath = localCoverPath,
                            title = title,
                            modifier = Modifier.fillMaxSize(),
                            size = size,
                            cornerRadius = effectiveCornerRadius,
                            remoteCoverUrl = remoteCoverUrl,
                        )
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            // Paints the unread part in the background colour, leaving only the
                            // read part of the cover visible.
                            drawMask(progress, overlayDirection, backgroundColor)
                        }
                    }
                }
            }
        } else if (hideCover) {
            // Fading mode: the cover's opacity tracks progress and the darkening overlay is drawn
            // over it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (isFullWidth) Modifier else Modifier.clip(shape))
                    .background(Color.Transparent),
            ) {
                BookCover(
                    localCoverPath = localCoverPath,
                    title = title,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // E.g. progress 0.4 draws the cover at 40% opacity.
                            syncAlpha(progress)
                        },
                    size = size,
                    cornerRadius = effectiveCornerRadius,
                    remoteCoverUrl = remoteCoverUrl,
                )
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawHideCoverOverlay(progress, overlayDirection, overlayOpacity)
                }
            }
        } else {
            // Default mode: the full cover with the unread part darkened by `overlayOpacity`.
            BookCover(
                localCoverPath = localCoverPath,
                title = title,
                modifier = Modifier.fillMaxSize(),
                size = size,
                cornerRadius = effectiveCornerRadius,
                remoteCoverUrl = remoteCoverUrl,
            )
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawDefaultOverlay(progress, overlayDirection, overlayOpacity)
            }
        }
    }
}

/**
 * Translucent overlay that draws a progress line and turns drag gestures into progress changes.
 */
@Composable
private fun SliderOverlay(
    progress: Float,
    direction: ProgressOverlayDirection,
    componentSize: IntSize,
    onProgressChange: (Float) -> Unit,
    onDragStart: () -> Unit = {},
    onDragEnd: (Float) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The handler is rebuilt when the size, direction or a callback changes. `pointerInput` is
    // keyed on it, so the gesture loop restarts with the new values.
    val gestureHandler = remember(componentSize, direction, onDragStart, onProgressChange, onDragEnd) {
        PointerInputEventHandler {
            // `awaitEachGesture` runs one slider gesture per press, then waits for the next press.
            awaitEachGesture { awaitSliderGesture(componentSize, onDragStart, onProgressChange, onDragEnd, direction) }
        }
    }

    Box(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.3f))
            .pointerInput(componentSize, gestureHandler),
        contentAlignment = Alignment.TopStart,
    ) {
        val lineColor = Color.White
        val lineThickness = 4.dp
        val density = LocalDensity.current
        // Rebuilt whenever progress changes, so the line follows each drag step.
        val drawFunction = remember<DrawScope.() -> Unit>(density, direction, progress) {
            {
                // 1 means the line is horizontal and moves along the height; 0 means it is
                // vertical and moves along the width.
                val axis = if (direction.isVertical) 1 else 0
                val strokeWidth = with(density) { lineThickness.toPx() }
                // Uses the canvas size from `DrawScope`, not the measured `componentSize`.
                val sizePx = if (axis == 1) size.height else size.width
                // Progress is a fraction of the axis length. For example, a height of 200 px and a
                // progress of 0.25 put a vertical-direction line at y = 150.
                val pos = if (axis == 1) sizePx * (1f - progress) else sizePx * progress
                // A vertical-direction setting draws a horizontal line across the full width;
                // otherwise a vertical line spans the full height.
                if (axis == 1) {
                    drawLine(lineColor, Offset(0f, pos), Offset(size.width, pos), strokeWidth)
                } else {
                    drawLine(lineColor, Offset(pos, 0f), Offset(pos, size.height), strokeWidth)
                }
            }
        }
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = drawFunction)
    }
}

// Helpers that draw the reading-progress overlay and the progress mask over a book cover.

private fun DrawScope.drawProgressOverlay(
    progress: Float,
    direction: ProgressOverlayDirection,
    opacity: Float,
) {
    // One translucent black covers the unread region, its alpha taken straight from `opacity`.
    val desaturatedColor = Color.Black.copy(alpha = opacity)
    val progressLineColor = Color.White
    // 2 dp converted with the draw scope's own density.
    val progressLineWidth = 2.dp.toPx()

    when (direction) {
        ProgressOverlayDirection.HORIZONTAL -> {
            // E.g. width 100 px and progress 0.3 give x = 30, so the darkened rect spans 30 to
            // 100.
            val progressX = size.width * progress
            // Darken the beyond-progress region (right)
            if (progressX < size.width) {
                drawRect(
                    color = desaturatedColor,
                    topLeft = Offset(progressX, 0f),
                    size = Size(size.width - progressX, size.height),
                )
            }
            // Progress line
            if (progress > 0f && progress < 1f) {
                drawLine(
                    color = progressLineColor,
                    start = Offset(progressX, 0f),
                    end = Offset(progressX, size.height),
                    strokeWidth = progressLineWidth,
                )
            }
        }
        ProgressOverlayDirection.VERTICAL -> {
            // With progress 0.25 and a 400 px height, progressY is 300, so the rect above covers
            // rows 0 to 300.
            val progressY = size.height * (1f - progress) // 0 = bottom, 1 = top
            // Darken the beyond-progress region (top)
            if (progressY > 0f) {
                // Skipped at progress 1, where `progressY` is 0 and nothing above the line is
                // unread.
                drawRect(
                    color = desaturatedColor,
                    topLeft = Offset(0f, 0f),
                    size = Size(size.width, progressY),
                )
            }
            // Progress line
            if (progress > 0f && progress < 1f) {
                // Same open-interval rule as the horizontal line.
                drawLine(
                    color = progressLineColor,
                    start = Offset(0f, progressY),
                    end = Offset(size.width, progressY),
                    strokeWidth = progressLineWidth,
                )
            }
        }
    }
}

/**
 * Same geometry as `drawProgressOverlay`, but with an opaque background fill and no line, so the
 * unread part is hidden rather than dimmed.
 */
private fun DrawScope.drawProgressMask(
    progress: Float,
    direction: ProgressOverlayDirection,
    backgroundColor: Color,
) {
    when (direction) {
        ProgressOverlayDirection.HORIZONTAL -> {
            // E.g. width 100 and progress 0.8 cover only the last 20 px.
            val progressX = size.width * progress
            if (progressX < size.width) {
                drawRect(
                    color = backgroundColor,
                    topLeft = Offset(progressX, 0f),
                    size = Size(size.width - progressX, size.height),
                )
            }
        }
        ProgressOverlayDirection.VERTICAL -> {
            // Progress 0 gives the full height, so the whole cover is masked.
            val progressY = size.height * (1f - progress) // 0 = bottom, 1 = top
            if (progressY > 0f) {
                drawRect(
                    color = backgroundColor,
                    topLeft = Offset(0f, 0f),
                    size = Size(size.width, progressY),
                )
            }
        }
    }
}

// Preview composables and small helpers for state access, overlay drawing and slider lines.
// The helpers below rely on these members declared with the cover composables:
//   private fun DrawScope.drawProgressOverlay(progress: Float, direction: ProgressOverlayDirection, opacity: Float)
//   private fun DrawScope.drawProgressMask(progress: Float, direction: ProgressOverlayDirection, backgroundColor: Color)
@Preview
@Composable
fun BookCoverPreview() {
    // In preview mode there is no resolver, and with no remote URL the path stays null, so only
    // the placeholder letter "S" shows.
    LibrarianTheme {
        BookCover(
            localCoverPath = "https://covers.example/files/cover-missing.jpg",
            title = "Sample Book"
        )
    }
}

@Preview
@Composable
fun ProgressBookCoverPreview() {
    // Default horizontal direction and 0.6 opacity: the right 35% is darkened, with a white line
    // at 65% of the width.
    LibrarianTheme {
        ProgressBookCover(
            localCoverPath = "https://covers.example/files/cover-missing.jpg",
            title = "Sample Book",
            progress = 0.65f,
            showProgressOverlay = true
        )
    }
}

/**
 * Shorthand that reads the loader state's current action.
 */
private inline val State<ImageAction>.action: ImageAction get() = value

/**
 * Shorthand that reads the current settings from a state holder.
 */
private val State<AppSettings>.currentSettings: AppSettings get() = value

/**
 * Named accessors onto state holders. Inside the extension functions below, assigning to them
 * writes the holder's `value`.
 */
private var MutableState<Boolean>.isSliderActive: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Float>.currentProgress: Float
    get() = value
    set(value) { this.value = value }

private var MutableState<IntSize>.componentSize: IntSize
    get() = value
    set(value) { this.value = value }

// True when any element in the chain already gives the cover a size.
private fun Modifier.hasFillOrSize(): Boolean {
    // Broader than the check in `BookCover`: any simple name containing "Fill", "Size" or
    // "AspectRatio" counts, and names the runtime cannot report count as no match.
    return this.foldIn(false) { acc, element ->
        val name = element::class.simpleName ?: ""
        acc || name.contains("Fill") || name.contains("Size") || name.contains("AspectRatio")
    }
}

/**
 * Writes the measured size into this holder through the `componentSize` accessor.
 */
private fun MutableState<IntSize>.sync(size: IntSize) {
    componentSize = size
}

/**
 * Same order as the slider callback: store locally first, then notify.
 */
private fun MutableState<Float>.report(
    progress: Float,
    onProgressChange: (Float) -> Unit
) {
    currentProgress = progress
    onProgressChange(progress)
}

/**
 * Thin wrapper so the border-mode canvas call reads as one step.
 */
private fun DrawScope.drawMask(progress: Float, direction: ProgressOverlayDirection, backgroundColor: Color) {
    drawProgressMask(progress, direction, backgroundColor)
}

/**
 * Clamped so out-of-range progress never gives an invalid alpha, e.g. 1.3 becomes fully opaque.
 */
private fun GraphicsLayerScope.syncAlpha(progress: Float) {
    alpha = progress.coerceIn(0f, 1f)
}

/**
 * Fading mode draws the same darkened region and line as the default mode, over a faded cover.
 */
private fun DrawScope.drawHideCoverOverlay(
    progress: Float,
    direction: ProgressOverlayDirection,
    opacity: Float
) {
    drawProgressOverlay(progress, direction, opacity)
}

/**
 * Default mode's overlay: plain delegation with unchanged arguments.
 */
private fun DrawScope.drawDefaultOverlay(
    progress: Float,
    direction: ProgressOverlayDirection,
    opacity: Float
) {
    drawProgressOverlay(progress, direction, opacity)
}

/**
 * An overload told apart by its leading `Float`. The inner calls take a `Color` first, so they
 * resolve to the `DrawScope` member `drawLine`, not back to this function.
 */
private fun DrawScope.drawLine(
    progress: Float,
    direction: ProgressOverlayDirection,
    density: Density,
    lineWidth: Dp,
    lineColor: Color
) {
    // The line width is converted with the density passed in, not the draw scope's own.
    val widthPx = with(density) { lineWidth.toPx() }
    val w = size.width
    val h = size.height
    when (direction) {
        ProgressOverlayDirection.HORIZONTAL -> {
            val x = w * progress
            drawLine(lineColor, Offset(x, 0f), Offset(x, h), widthPx)
        }
        ProgressOverlayDirection.VERTICAL -> {
            // Measured from the bottom, matching the overlay and the slider: progress 0.25 on 200
            // px gives y = 150.
            val y = h * (1f - progress)
            drawLine(lineColor, Offset(0f, y), Offset(w, y), widthPx)
        }
    }
}

/**
 * Only `VERTICAL` counts; every other direction is treated as horizontal by the slider code.
 */
private val ProgressOverlayDirection.isVertical: Boolean get() = this == ProgressOverlayDirection.VERTICAL

// One drag on the slider overlay: progress follows the pointer along the direction's axis, as the
// overlay's line is drawn (fraction of the length from the bottom or left edge, clamped to 0..1).
private suspend fun AwaitPointerEventScope.awaitSliderGesture(
    componentSize: IntSize,
    onDragStart: () -> Unit,
    onProgressChange: (Float) -> Unit,
    onDragEnd: (Float) -> Unit,
    direction: ProgressOverlayDirection,
) {
    // Fixed at gesture start from the size measured for the outer box, so a resize mid-drag is not
    // picked up until the handler is rebuilt.
    val length = (if (direction.isVertical) componentSize.height else componentSize.width).toFloat()
    // E.g. vertical, height 200, pointer at y = 50 gives 1 − 0.25 = 0.75. A zero size always
    // yields 0 and avoids dividing by zero.
    fun progressAt(offset: Offset): Float =
        if (length <= 0f) 0f else (if (direction.isVertical) 1f - offset.y / length else offset.x / length).coerceIn(0f, 1f)
    val down = awaitFirstDown()
    // Fires on touch-down, and progress then jumps straight to the touched point before any
    // movement.
    onDragStart()
    var progress = progressAt(down.position)
    onProgressChange(progress)
    while (true) {
        // Only the pointer that started the drag is followed; if it drops out of the event, the
        // drag ends.
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
        // Lifting the finger ends the loop normally.
        if (!change.pressed) break
        progress = progressAt(change.position)
        onProgressChange(progress)
        // Consuming each move marks it as handled for other pointer handlers sharing these events.
        change.consume()
    }
    // Reached on release or on losing the pointer, and reports the last computed progress in both
    // cases.
    onDragEnd(progress)
}
