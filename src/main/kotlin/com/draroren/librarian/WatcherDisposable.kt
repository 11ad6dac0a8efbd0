/*
 * A Compose disposable effect result that closes the given SkinPreviewWatcher when disposed.
 */
package com.draroren.librarian

import androidx.compose.runtime.DisposableEffectResult

private class WatcherDisposable(private val watcher: SkinPreviewWatcher) : DisposableEffectResult {
    override fun dispose() {
        watcher.close()
    }
}
