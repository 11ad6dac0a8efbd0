package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.Composable

import com.draroren.librarian.domain.settings.LightweightSyncUiState

@Composable
internal fun GoogleDriveSyncSection(
    enabled: Boolean,
    accountEmail: String,
    syncState: LightweightSyncUiState,
    onEnabledChange: (Boolean) -> Unit,
    onAccountChange: (String) -> Unit,
    onSyncNow: () -> Unit
) {
}
