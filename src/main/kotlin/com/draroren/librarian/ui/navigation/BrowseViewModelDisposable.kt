package com.draroren.librarian.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import com.draroren.librarian.ui.screens.browse.ThirdPartyBrowseViewModel

/**
 * A [DisposableEffectResult] that calls [ThirdPartyBrowseViewModel.close] when disposed.
 *
 * @param browseViewModel The browse ViewModel to close on dispose.
 */
class BrowseViewModelDisposable(
    private val browseViewModel: ThirdPartyBrowseViewModel
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the owning DisposableEffect leaves composition or its keys change, which ties
        // close() to that lifetime.
        browseViewModel.close()
    }
}
