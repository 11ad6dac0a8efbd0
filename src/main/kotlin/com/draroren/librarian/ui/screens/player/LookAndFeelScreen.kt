package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.FontDownload
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.settings.NavigationRow
import com.draroren.librarian.ui.navigation.Screen

/**
 * Look & Feel hub: skins, themes, fonts, the player background, the galleries and the UI
 * configuration. [focusAnchor], the settings search's anchor, names the row to show first, when given.
 */
@Composable
fun LookAndFeelScreen(navController: NavController, focusAnchor: String? = null) {
    val rows: List<Triple<String, ImageVector, String>> = listOf(
        Triple("Skins", Icons.Default.Brush, "skin_browser"),
        Triple("Themes", Icons.Default.Palette, Screen.ThemeBrowser.route),
        Triple("Fonts", Icons.Default.FontDownload, Screen.FontPicker.route),
        Triple("Player background", Icons.Default.Image, Screen.PlayerBackgroundBrowser.route),
        Triple("Skin gallery", Icons.Default.Collections, Screen.SkinGallery.route),
        Triple("Theme gallery", Icons.Default.ColorLens, Screen.ThemeGallery.route),
        Triple("UI configuration", Icons.Default.Dashboard, Screen.UIConfiguration.route),
    ).sortedByDescending {
        it.third == mapOf("navBar" to Screen.UIConfiguration.route, "playerBackground" to Screen.PlayerBackgroundBrowser.route)[focusAnchor]
    }
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text("Look & Feel") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(rows.size) { i ->
                val (title, icon, route) = rows[i]
                NavigationRow(title = title, subtitle = "", icon = icon, onClick = { navController.navigate(route) })
            }
        }
    }
}
