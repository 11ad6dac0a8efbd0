package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.DownloadFileInfo
import com.draroren.librarian.util.ApiBaseUrl
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.util.AttributeKey

/** Marks a request to skip app bearer token injection. */
val SkipAppAuthorization = AttributeKey<Boolean>("SkipAppAuthorization")

internal val AppAuthorizationApplied = AttributeKey<Boolean>("AppAuthorizationApplied")

internal fun isAppApiUrl(url: String): Boolean {
    val base = ApiBaseUrl.get()
    // Only the base itself or a path under it counts, so a URL that merely shares the prefix is
    // excluded; a blank base never matches.
    return base.isNotBlank() && (url == base || url.startsWith("$base/"))
}

fun HttpRequestBuilder.skipAppAuthorization() {
    attributes.put(SkipAppAuthorization, true)
}

/**
 * Applies per-file request headers from [DownloadFileInfo.extraHeaders].
 * Skips app bearer auth when [DownloadFileInfo.requiresAuth] is false.
 */
fun HttpRequestBuilder.applyDownloadFileHeaders(file: DownloadFileInfo) {
    for ((name, value) in file.extraHeaders) {
        header(name, value)
    }
    // Extra headers are applied whether or not app auth is skipped.
    if (!file.requiresAuth) {
        skipAppAuthorization()
    }
}
