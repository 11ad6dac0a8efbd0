/*
 * Hands the settings screen's connect step to connectAudiobookshelf and passes the form's state
 * holders through unchanged; testSuccess is not passed itself, and the Boolean given to the
 * trailing callback is written into it.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.draroren.librarian.domain.backend.BackendManager

/**
 * The body is a single expression, so this returns whatever connectAudiobookshelf returns.
 */
suspend fun connectAudiobookshelfAction(
    backendManager: BackendManager,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String?>,
    serverUrl: MutableState<String>,
    apiToken: MutableState<String>,
    libraryId: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccess: MutableState<Boolean>
) = connectAudiobookshelf(backendManager, isTesting, testResult, serverUrl, apiToken, libraryId, snackbarHostState, navController) { testSuccess.value = it }
