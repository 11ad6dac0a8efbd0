/*
 * Connects the backend manager with a config taken from the form's state values, and on success
 * pops two destinations off the navigation stack. On failure it puts a user-facing error text into
 * message instead. isWorking is set before the call and cleared after it so the UI can show
 * progress.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.util.UserErrors

internal class ConnectBackendAction(
    private val backendManager: BackendManager,
    private val isWorking: MutableState<Boolean>,
    private val serverUrl: MutableState<String>,
    private val token: MutableState<String>,
    private val userId: MutableState<String>,
    private val libraryId: MutableState<String>,
    private val libraryName: MutableState<String>,
    private val navController: NavController,
    private val message: MutableState<String?>,
) {
    /**
     * Suspends, so it must be called from a coroutine; the states are read at call time.
     */
    suspend operator fun invoke() {
        isWorking.value = true
        val config = currentConfig(serverUrl, token, userId, libraryId, libraryName)
        // connect yields a Result, and fold runs exactly one branch.
        backendManager.connect(config).fold(
            onSuccess = {
                // Leaves two screens on success.
                navController.navigateUp()
                navController.navigateUp()
            },
            onFailure = { message.value = UserErrors.message(it) },
        )
        // Follows the fold, so it runs after either branch.
        isWorking.value = false
    }
}
