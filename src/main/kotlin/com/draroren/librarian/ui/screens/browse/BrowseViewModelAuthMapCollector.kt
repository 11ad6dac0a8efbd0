/*
 * Adapts auth states for a downstream collector, forwarding each one as a pair of the
 * authenticated flag and the user id.
 */
package com.draroren.librarian.ui.screens.browse

import com.draroren.librarian.domain.auth.AuthState

import kotlinx.coroutines.flow.FlowCollector

internal class BrowseViewModelAuthMapCollector(
    private val collector: FlowCollector<Pair<Boolean, Any?>>,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        // A missing user or id is reported as 0.
        collector.emit(value.isAuthenticated to (value.user?.id ?: 0))
    }
}
