package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Navigation state for a single player screen.
 * Allows child composables to request navigation to other screens.
 */
class ScreenNavigationState {
    var targetScreenId: String? by mutableStateOf(null)
        /**
         * Only requestScreen changes these values.
         */
        private set

    // Incremented on every request, so repeated requests for the same screen are distinguishable
    var requestId: Int by mutableIntStateOf(0)
        private set

    /**
     * Nothing clears a request; targetScreenId keeps the last requested id.
     */
    fun requestScreen(id: String) {
        targetScreenId = id
        requestId++
    }
}

/**
 * CompositionLocal to provide navigation state down the composable tree.
 * Default is null.
 */
val LocalScreenNavigation = compositionLocalOf<ScreenNavigationState?> { null }
