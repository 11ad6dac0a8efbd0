package com.draroren.librarian.ui.components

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

import com.draroren.librarian.domain.cover.CoverImageResolver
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

enum class BookCoverSize {
    Small,    // 36x48
    Medium,   // 44x60 (Default)
    Large,    // 96x128
    ExtraLarge // 160x200
}

@Composable
fun BookCover(
    localCoverPath: String?,
    title: String,
    modifier: Modifier = Modifier,
    size: BookCoverSize = BookCoverSize.Medium,
    cornerRadius: Dp = 8.dp,
    remoteCoverUrl: String? = null
) {
    val isPreview = LocalInspectionMode.current
    
    val (boxWidth, boxHeight) = when (size) {
        BookCoverSize.Small -> 36.dp to 48.dp
        BookCoverSize.Medium -> 44.dp to 60.dp
        BookCoverSize.Large -> 96.dp to 128.dp
        BookCoverSize.ExtraLarge -> 160.dp to 200.dp
    }
    
    val fontSize = when(size) {
        BookCoverSize.Small -> 10.sp
        BookCoverSize.Medium -> 12.sp
        BookCoverSize.Large -> 16.sp
        BookCoverSize.ExtraLarge -> 24.sp
    }

    // In inspection mode nothing is injected, so settings fall back to defaults and the library
    // root to null.
    val settingsManager = if (isPreview) null else koinInject<SettingsManager>()
    val coverResolver = if (isPreview) null else koinInject<CoverImageResolver>()
    val settingsFlow = settingsManager?.settings
    val settings by (settingsFlow ?: MutableStateFlow(AppSettings()))
        .collectAsState(settingsFlow?.value ?: AppSettings())
    val libraryRoot = if (isPreview) null else settings.localLibraryPath
    val resolvedCoverPath = remember(localCoverPath, libraryRoot, remoteCoverUrl, coverResolver) {
        if (coverResolver != null) {
            resolveBookCoverPath(
                coverResolver = coverResolver,
                localCoverPath = localCoverPath,
                libraryRoot = libraryRoot,
                remoteCoverUrl = remoteCoverUrl
            )
        } else {
            // Without a resolver only a non-blank remote URL is used, and the local path is
            // ignored.
            remoteCoverUrl?.takeIf { it.isNotBlank() }?.resolveRemoteCoverUrl()
        }
    }
    val isDemoMartianCover = localCoverPath == "resource://drawable/demo_martian_cover"
    
    // A modifier that already fills or sizes the cover is used unchanged.
    val isFullWidth = remember(modifier) {
        modifier.foldIn(false) { acc, element ->
            if (acc) acc else element::class.simpleName.let { it == "FillElement" || it == "SizeElement" }
        }
    }
    val containerModifier = if (isFullWidth) modifier
    else modifier.size(boxWidth, boxHeight).clip(RoundedCornerShape(cornerRadius))

    Box(containerModifier) {
        // The placeholder is drawn first, under the image, so it stays visible while loading, on
        // failure, or when nothing resolves.
        BookCoverPlaceholder(
            title,
            Modifier.fillMaxSize(),
            if (isFullWidth) 0.dp else cornerRadius,
            fontSize
        )
        if (isDemoMartianCover) {
            Image(
                painter = painterResource(demoMartianCoverResource),
                contentDescription = stringResource("cover_for_book_cd", title),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Logs only when input should have resolved: a remote URL, or a local path together
            // with a library root. A local path without a root is not logged.
            val shouldLog = resolvedCoverPath.isNullOrBlank() &&
                (!remoteCoverUrl.isNullOrBlank() || (!localCoverPath.isNullOrBlank() && !libraryRoot.isNullOrBlank()))
            if (shouldLog) {
                // Keyed on the inputs so the message is written once per change, not on every
                // recomposition.
                LaunchedEffect(localCoverPath, remoteCoverUrl, libraryRoot) {
                    Napier.d(
                        "Cover path present but unresolved: title='$title' localCoverPath='$localCoverPath' remoteCoverUrl='$remoteCoverUrl' libraryRoot='$libraryRoot'",
                        tag = "BookCover"
                    )
                }
            }
            val effectivePath = resolvedCoverPath?.takeIf { it.isNotBlank() }
            if (effectivePath != null) {
                // Only http and https prefixes count as remote, and every other path is loaded as
                // a local image.
                val isRemote = effectivePath.startsWith("http://") || effectivePath.startsWith("https://")
                if (isRemote) {
                    val imageAction by rememberImageAction(effectivePath)
                    val loggablePath = remember(effectivePath) { effectivePath.substringBefore('?') }
                    LaunchedEffect(imageAction) {
                        when (imageAction) {
                            is ImageAction.Success -> Napier.d("OK: $loggablePath", tag = "BookCover")
                            is ImageAction.Failure -> {
                                // A delegated property cannot be smart cast, so the cast is
                                // explicit.
                                val failure = (imageAction as ImageAction.Failure).error
                                Napier.e(
                                    "Remote cover load failed: title='$title' url='$loggablePath' err=$failure",
                                    tag = "BookCover"
                                )
                            }
                            else -> Unit
                        }
                    }
                    // Only a loaded image is drawn. While loading or after failure, the
                    // placeholder underneath shows.
                    if (imageAction is ImageAction.Success) {
                        Image(
                            painter = rememberImageActionPainter(imageAction),
                            contentDescription = stringResource("cover_for_book_cd", title),
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                } else {
                    val bitmap = rememberLocalImage(effectivePath)
                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap,
                            contentDescription = stringResource("cover_for_book_cd", title),
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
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
