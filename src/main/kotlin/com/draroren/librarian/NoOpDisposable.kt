/*
 * A Compose disposable effect result whose dispose step does nothing.
 */
package com.draroren.librarian

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
