package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Installed skins (built-in ones once extracted); a tap makes that skin the player's skin. */
@Composable
fun SkinBrowserScreen(onBack: () -> Unit) {
    val skinManager: SkinManager = koinInject()
    val skins by skinManager.installedSkins.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text("Skins") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            items(skins.size) { index ->
                val skin = skins[index]
                ListItem(
                    headlineContent = { Text(skin.manifest.skinName) },
                    supportingContent = skin.manifest.description?.let { { Text(it) } },
                    trailingContent = { if (skin.isActive) Icon(Icons.Default.Check, contentDescription = "Active") },
                    modifier = Modifier.clickable { scope.launch { skinManager.setActiveSkin(skin.id) } },
                )
            }
        }
    }
}
