/*
 * Suspends until the deferred completes, then returns its map or rethrows its exception.
 */
package com.draroren.librarian.ui.screens.skineditor

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitModePreviews(result: CompletableDeferred<Map<String, ByteArray>>): Map<String, ByteArray> =
    result.await()
