package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.ui.screens.error.NetworkErrorScreen
import com.draroren.librarian.util.ApiException

import org.koin.compose.koinInject

/**
 * Composition local to provide network error state throughout the app
 */
val LocalNetworkErrorState: ProvidableCompositionLocal<NetworkErrorState> = compositionLocalOf<NetworkErrorState> {
    // Reading this local outside NetworkErrorProvider throws, so rememberNetworkErrorState and
    // NetworkErrorHandler's default argument need the provider above them.
    throw IllegalStateException("NetworkErrorState not provided")
}

/**
 * Provider composable that wraps the app content and provides network error state
 */
@Composable
fun NetworkErrorProvider(content: @Composable () -> Unit) {
    // remember keeps one state per provider across recompositions, so a shown error survives
    // redraws.
    val networkErrorState = remember { NetworkErrorState() }
    
    CompositionLocalProvider(
        LocalNetworkErrorState provides networkErrorState
    ) {
        content()
    }
}

/**
 * Composable that provides access to the network error state
 */
@Composable
fun rememberNetworkErrorState(): NetworkErrorState {
    return LocalNetworkErrorState.current
}

/**
 * Main network error handler composable that wraps content and shows error screen when needed
 */
@Composable
fun NetworkErrorHandler(
    onRetry: (() -> Unit)? = null,
    showLogoutOption: Boolean = true,
    modifier: Modifier = Modifier,
    authViewModel: AuthViewModel = koinInject(),
    networkErrorState: NetworkErrorState = rememberNetworkErrorState(),
    content: @Composable () -> Unit
) {
    Box(modifier = modifier.fillMaxSize()) {
        // Copied into a local so the null check allows a smart cast; an error screen needs both
        // the flag and non-null info, otherwise content is shown.
        val errorInfo = networkErrorState.errorInfo
        if (networkErrorState.hasNetworkError && errorInfo != null) {
            // Show network error screen
            NetworkErrorScreen(
                errorInfo = errorInfo,
                onRetry = {
                    networkErrorState.clearNetworkError()
                    onRetry?.invoke()
                },
                onLogout = if (showLogoutOption) {
                    {
                        networkErrorState.clearNetworkError()
                        authViewModel.signOut()
                    }
                } else null,
                authViewModel = authViewModel
            )
        } else {
            // Show normal app content
            content()
        }
    }
}

/**
 * Shows the network error for API exceptions and for exceptions whose message
 * looks like a connectivity problem. Returns true when the exception was handled.
 */
fun NetworkErrorState.handleException(
    exception: Exception,
    onNetworkError: (() -> Unit)? = null
): Boolean {
    return when (exception) {
        is ApiException -> {
            // Every ApiException counts as a network error, whatever its cause.
            showNetworkError(exception)
            onNetworkError?.invoke()
            true
        }
        else -> {
            // A null message becomes empty and matches nothing, so the result is false. Matching
            // is case-insensitive substring, e.g. "Connection reset" matches "connection".
            val message = exception.message?.lowercase() ?: ""
            if (message.contains("network") ||
                message.contains("timeout") ||
                message.contains("connection") ||
                message.contains("unreachable") ||
                message.contains("no internet") ||
                message.contains("offline")) {
                
                showNetworkError(exception)
                onNetworkError?.invoke()
                true
            } else false
        }
    }
}
