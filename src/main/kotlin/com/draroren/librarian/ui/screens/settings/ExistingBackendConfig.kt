package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.ui.util.stringResource

/** The stored config of the first connected backend of [type], or null when none is connected; follows the connections. */
@Composable
fun rememberExistingBackendConfig(backendManager: BackendManager, type: BackendType): BackendConfig? {
    val sources by backendManager.connectedBackends.collectAsState()
    return sources.firstOrNull { it.type == type }?.let { backendManager.getConfig(it.id) }
}

/** Tells the user that connecting will update the saved connection rather than add a second one. */
@Composable
fun UpdatingExistingConnectionBanner(modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
    ) {
        Text(
            stringResource("config_updating_existing_connection"),
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onTertiaryContainer,
        )
    }
}
