/*
 * Wraps a Compose ApplicationScope as a no-argument function that exits the application when
 * invoked.
 */
package com.draroren.librarian

import androidx.compose.ui.window.ApplicationScope

private class ExitApplicationAction(private val scope: ApplicationScope) : () -> Unit {
    override fun invoke() {
        scope.exitApplication()
    }
}
