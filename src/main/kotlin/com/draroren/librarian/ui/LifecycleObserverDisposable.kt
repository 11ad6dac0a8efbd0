package com.draroren.librarian.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * [DisposableEffectResult] adapter that removes a [LifecycleEventObserver]
 * from its [Lifecycle] on disposal.
 */
internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer on disposal stops events once the effect leaves composition or
        // restarts with new keys.
        lifecycle.removeObserver(observer)
    }
}
