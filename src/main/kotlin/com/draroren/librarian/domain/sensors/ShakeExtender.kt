package com.draroren.librarian.domain.sensors

import com.draroren.librarian.domain.settings.ShakeSensitivity

/**
 * Interface for shake gesture detection.
 */
interface ShakeExtender {
    /**
     * Start listening for shake gestures.
     *
     * @param sensitivity How sensitive the shake detection should be
     * @param onShake Callback invoked when a shake is detected
     */
    fun start(sensitivity: ShakeSensitivity, onShake: () -> Unit)

    /**
     * Stop listening for shake gestures.
     */
    fun stop()
}
