/*
 * Decides whether a shared book link may open here: a link whose API URL matches the current base
 * URL has its id stored as pending until observers clear it, and any other link only bumps a
 * wrong-server counter.
 */
package com.draroren.librarian.domain.backend

import com.draroren.librarian.util.ApiBaseUrl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Only opens book links that point at the configured API; others are counted as wrong-server events. */
class BookDeepLinkGate {
    private val _pendingApiId = MutableStateFlow<Int?>(null)
    val pendingApiId = _pendingApiId.asStateFlow()
    private val _wrongServerEventCount = MutableStateFlow(0)
    val wrongServerEventCount = _wrongServerEventCount.asStateFlow()

    fun requestOpen(link: BookShareLink) {
        if (normalize(link.apiUrl) == normalize(ApiBaseUrl.get())) _pendingApiId.value = link.apiId
        else _wrongServerEventCount.value += 1
    }

    fun clearPendingApiId() {
        _pendingApiId.value = null
    }

    private fun normalize(url: String): String = url.trim().trimEnd('/').lowercase()
}
