/*
 * Wraps an auth-state flow so that each collect runs the source through the mapping collector,
 * yielding (authenticated, user id) pairs.
 */
package com.draroren.librarian.ui.screens.browse

import com.draroren.librarian.domain.auth.AuthState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BrowseViewModelAuthMapFlow(
    private val source: Flow<AuthState>,
) : Flow<Pair<Boolean, Any?>> {
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, Any?>>) {
        source.collect(BrowseViewModelAuthMapCollector(collector))
    }
}
