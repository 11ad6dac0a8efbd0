package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.cover.CoverImageResolver
import com.draroren.librarian.util.ApiBaseUrl
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ResourceItem

private const val DEMO_MARTIAN_COVER_RESOURCE_PATH = "resource://drawable/demo_martian_cover"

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

fun resolveBookCoverPath(
    coverResolver: CoverImageResolver,
    localCoverPath: String?,
    libraryRoot: String?,
    remoteCoverUrl: String?,
): String? {
    // A local path that is already an http(s) URL skips the resolver. The prefix check is
    // case-sensitive.
    val localIsRemote = localCoverPath?.isNotBlank() == true &&
        (
            localCoverPath.startsWith("http://") ||
                localCoverPath.startsWith("https://")
            )

    if (localIsRemote) {
        return upgradeToHttps(localCoverPath!!)
    }

    // A resolved local file wins over the remote URL. A blank remote URL yields null.
    val resolvedLocal = coverResolver.resolveCoverPath(localCoverPath, libraryRoot)
    if (!resolvedLocal.isNullOrBlank()) return resolvedLocal
    return remoteCoverUrl?.takeIf { it.isNotBlank() }?.let(::resolveRemoteCoverUrl)
}

private fun upgradeToHttps(url: String): String =
    if (url.startsWith("http://")) "https://" + url.removePrefix("http://") else url

// Relative paths are resolved against the site root, i.e. the API base URL without its "/api/" part.
private fun resolveRemoteCoverUrl(url: String): String {
    val trimmed = url.trim()
    if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
        return upgradeToHttps(trimmed)
    }
    val apiBase = ApiBaseUrl.get()
    val base = apiBase.substringBefore("/api/").ifBlank { apiBase }
    // "covers/1.jpg" becomes "/covers/1.jpg", so it joins the base with a slash.
    val path = if (trimmed.startsWith('/')) trimmed else "/$trimmed"
    return upgradeToHttps("$base$path")
}

private const val GENERATED_RESOURCE_ROOT = "composeResources/jalsatia.composeapp.generated.resources/"
