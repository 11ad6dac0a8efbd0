/*
 * ShakeExtender whose start ignores both its sensitivity and its callback, so onShake is never
 * invoked, and whose stop does nothing.
 */
package com.draroren.librarian.domain.sensors

import com.draroren.librarian.domain.settings.ShakeSensitivity

/**
 * [ShakeExtender] that does nothing.
 */
class NoOpShakeExtender : ShakeExtender {
    override fun start(sensitivity: ShakeSensitivity, onShake: () -> Unit) = Unit
    override fun stop() = Unit
}
