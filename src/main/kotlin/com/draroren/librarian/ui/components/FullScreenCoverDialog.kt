package com.draroren.librarian.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.draroren.librarian.domain.cover.CoverImageResolver
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.screens.player.gallery.GalleryConfig
import com.draroren.librarian.ui.screens.player.gallery.GalleryImages

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.compose.koinInject
import org.koin.mp.KoinPlatformTools
import org.koin.core.annotation.KoinInternalApi

@OptIn(KoinInternalApi::class)
@Composable
fun FullScreenCoverDialog(
    localCoverPath: String?,
    remoteCoverUrl: String?,
    contentPath: String? = null,
    bookId: Int? = null,
    companionImageUrls: List<String> = emptyList(),
    companionImageTitles: List<String> = emptyList(),
    initialImagePath: String? = null,
    onDismiss: () -> Unit,
) {
    val settingsManager = koinInject<SettingsManager>()
    val coverResolver = koinInject<CoverImageResolver>()
    val settings by settingsManager.settings.collectAsState()
    val localLibraryPath = settings.localLibraryPath
    val resolvedCoverUrl = remember(localCoverPath, remoteCoverUrl, localLibraryPath) {
        resolveBookCoverPath(
            coverResolver = coverResolver,
            localCoverPath = localCoverPath,
            libraryRoot = localLibraryPath,
            remoteCoverUrl = remoteCoverUrl,
        )
    }

    val fileOps = remember {
        // If PlatformFileOperations cannot be resolved, fileOps is null and discovery is skipped
        // entirely, with no placeholder.
        runCatching {
            KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get<PlatformFileOperations>()
        }.getOrNull()
    }
    var discoveredImages by remember(contentPath) {
        mutableStateOf<List<Pair<String, String>>>(emptyList()) // (path, title)
    }

    // Discovery-ready gate: when a specific photo was tapped (initialImagePath) the companions
    // are discovered BEFORE the viewer opens, so it doesn't initialise as a 1-image viewer and
    // then jump to the tapped photo. The viewer is blocked behind an empty Dialog until
    // discovery resolves.
    val needsDiscoveryForInitialImage =
        initialImagePath != null && companionImageUrls.isEmpty() && contentPath != null && fileOps != null
    // Starts false when the tapped photo needs discovery, so the very first frame shows the
    // placeholder instead of a one-image viewer.
    var discoveryReady by remember(contentPath, companionImageUrls) {
        mutableStateOf(!needsDiscoveryForInitialImage)
    }
    LaunchedEffect(contentPath, bookId, companionImageUrls) {
        // If the caller supplied companionImageUrls they already know the companion set,
        // so the filesystem discovery is skipped.
        if (companionImageUrls.isNotEmpty() || contentPath == null || fileOps == null) return@LaunchedEffect
        // This also hides the viewer during discovery when no photo was tapped, because the effect
        // runs whenever discovery applies.
        discoveryReady = false
        withContext(Dispatchers.Default) {
            discoveredImages = runCatching {
                GalleryImages.buildGalleryList(
                    fileOps = fileOps,
                    contentPath = contentPath,
                    bookId = bookId,
                    config = GalleryConfig(),
                    coverBaseName = localCoverPath?.substringAfterLast('/'),
                )
            }.getOrDefault(emptyList()).map { it.path to it.name }
        }
        // Reached even when discovery failed, because failures become an empty list; the viewer
        // then opens with the cover alone.
        discoveryReady = true
    }
    // Precedence: a caller-supplied companion list is authoritative. Only when the caller
    // supplies NO list (companionImageUrls.isEmpty) do we fall back to the discovered set.
    val extras = remember(companionImageUrls, discoveredImages) {
        if (companionImageUrls.isNotEmpty()) companionImageUrls else discoveredImages.map { it.first }
    }
    // Positions in extras of the images shown after the cover: blank URLs, the cover itself and
    // repeats are left out. The URLs and their titles are both taken at these positions.
    val shownExtras = remember(extras, resolvedCoverUrl) {
        val kept = mutableSetOf<String>()
        extras.indices.filter { i -> extras[i].let { it.isNotBlank() && it != resolvedCoverUrl && kept.add(it) } }
    }
    val finalUrls = remember(resolvedCoverUrl, extras, shownExtras) {
        buildList {
            // The cover is always at index 0, so index 0 is the fallback start position.
            if (!resolvedCoverUrl.isNullOrBlank()) add(resolvedCoverUrl)
            shownExtras.forEach { add(extras[it]) }
        }
    }
    // The cover shows its file name; companions show their own titles.
    val finalTitles = remember(finalUrls, shownExtras, resolvedCoverUrl, companionImageTitles, discoveredImages, localCoverPath) {
        val titles = companionImageTitles.ifEmpty { discoveredImages.map { it.second } }
        buildCoverViewerTitles(
            coverPath = GalleryImages.fileNameOf(localCoverPath) ?: GalleryImages.fileNameOf(resolvedCoverUrl)?.takeIf { it.contains('.') },
            extraTitles = shownExtras.mapNotNull { titles.getOrNull(it) },
            urlCount = finalUrls.size,
            hasCover = !resolvedCoverUrl.isNullOrBlank(),
        )
    }

    // Tapping a specific photo opens that photo (not the cover) when its index is known. The index
    // is resolved by URL AFTER discovery so it matches the final composed list (cover + companions).
    val initialIndex = remember(finalUrls, initialImagePath, companionImageUrls) {
        when {
            // A caller-supplied list ignores initialImagePath and opens on the first image.
            initialImagePath == null || companionImageUrls.isNotEmpty() -> 0
            else -> finalUrls.indexOf(initialImagePath).takeIf { it >= 0 } ?: 0
        }
    }

    if (!discoveryReady) {
        // Empty placeholder dialog while discovery runs; still dismissable.
        Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) { }
        return
    }

    // With no cover and no companion image nothing can be shown, so the request ends here
    // instead of staying open with nothing drawn.
    if (finalUrls.isEmpty()) {
        LaunchedEffect(Unit) { onDismiss() }
        return
    }

    ZoomableImageDialog(
        imageUrls = finalUrls,
        initialIndex = initialIndex,
        titles = finalTitles,
        onDismiss = onDismiss,
    )
}

/**
 * Titles for the cover viewer's swipe navigation.
 *
 * When there is a cover it comes first, labelled with the cover's own file name.
 * Companion images follow, labelled by their own titles.
 *
 * @param coverPath cover file name, or null when the book has no cover.
 * @param extraTitles titles of each companion image.
 * @param urlCount total images in the viewer; 0 → null (titles omitted).
 * @param hasCover whether the first image is the cover.
 */
internal fun buildCoverViewerTitles(
    coverPath: String?,
    extraTitles: List<String>,
    urlCount: Int,
    hasCover: Boolean,
): List<String>? {
    // With no cover and no extra titles the list is empty, so null is returned in that case too.
    if (urlCount == 0) return null
    return buildList {
        if (hasCover) add(coverPath.orEmpty())
        // Titles are capped at the slots left after the cover, so the list never outgrows the
        // viewer: urlCount 3 with a cover takes at most 2 extra titles.
        addAll(extraTitles.take(urlCount - size))
    }.ifEmpty { null }
}
