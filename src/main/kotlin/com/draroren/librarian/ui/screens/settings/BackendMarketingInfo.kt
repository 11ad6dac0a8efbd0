/*
 * Builds a settings card that describes one backend type: a description paragraph, a features
 * header with a toggle button, and a bulleted feature list that the toggle shows or hides.
 * backendMarketingInfo maps the type to its texts by passing each description and bullet key to
 * stringResource, and the card composable renders that result. The expansion flag lives in
 * remembered Compose state inside the card, so each card instance keeps its own toggle state until
 * its type or collapsed argument changes. A preview renders one expanded card inside a Material
 * theme for design-time inspection.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.ui.util.stringResource

/**
 * Plain value holder for one backend's texts; bullets keeps the order in which the card draws
 * them, and an empty list yields a header and toggle with nothing beneath.
 */
internal data class BackendMarketingInfo(
    val title: String,
    val description: String,
    val bullets: List<String>
)

/**
 * collapsed sets the starting state only: false means the bullet list is open on first
 * composition, true means it stays hidden until the user taps the toggle.
 */
@Composable
internal fun BackendMarketingCard(
    type: BackendType,
    collapsed: Boolean = false,
    modifier: Modifier = Modifier
) {
    /**
     * Rebuilt on each recomposition, because the lookup is a composable call that is not wrapped
     * in remember.
     */
    val info = backendMarketingInfo(type)
    // Expansion state is reset whenever the backend type or the collapsed default changes.
    var expanded by remember(type, collapsed) { mutableStateOf(!collapsed) }

    /**
     * The caller's modifier is extended rather than replaced, so anything passed in still applies,
     * and the card always fills the available width.
     */
    Card(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = info.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(12.dp))
            // SpaceBetween pushes the header text to the start of the full-width row and the
            // toggle button to its end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource("backend_marketing_features_header"),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Medium
                )
                // Flipping the remembered flag triggers recomposition, which swaps the icon below
                // and adds or removes the bullet block.
                IconButton(onClick = { expanded = !expanded }) {
                    // The icon points up while the list is open and down while it is closed, but
                    // the content description uses the same key in both states.
                    Icon(
                        imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        contentDescription = stringResource("expand")
                    )
                }
            }
            // When collapsed, neither the spacer nor the bullets are composed, so the card shrinks
            // to the description plus the header row.
            if (expanded) {
                Spacer(modifier = Modifier.height(8.dp))
                // One row per bullet, in list order; Alignment.Top keeps the marker level with the
                // first line when a bullet wraps onto several lines.
                info.bullets.forEach { bullet ->
                    Row(
                        modifier = Modifier.padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("*", color = MaterialTheme.colorScheme.primary)
                        Text(bullet, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

/**
 * Maps each backend type to its title, description and bullets. As an expression with no else
 * branch, the when must cover every BackendType value, so adding a constant breaks compilation
 * until a branch is added here. Being marked composable, it can only be called from composition.
 */
@Composable
internal fun backendMarketingInfo(type: BackendType): BackendMarketingInfo = when (type) {
    // Bullet counts differ per type, from five here down to two in the last branch, and the card
    // draws exactly as many rows as there are keys listed.
    BackendType.DRAROREN_SERVER -> BackendMarketingInfo(
        title = "Draroren Server",
        description = stringResource("backend_server_desc"),
        bullets = listOf(
            stringResource("backend_server_bullet1"),
            stringResource("backend_server_bullet2"),
            stringResource("backend_server_bullet3"),
            stringResource("backend_server_bullet4"),
            stringResource("backend_server_bullet5")
        )
    )
    BackendType.DRAROREN_LITE -> BackendMarketingInfo(
        title = "Draroren Lite",
        description = stringResource("backend_lite_desc"),
        bullets = listOf(
            stringResource("backend_lite_bullet1"),
            stringResource("backend_lite_bullet2"),
            stringResource("backend_lite_bullet3"),
            stringResource("backend_lite_bullet4"),
            stringResource("backend_lite_bullet5")
        )
    )
    BackendType.AUDIOBOOKSHELF -> BackendMarketingInfo(
        title = "Audiobookshelf",
        description = stringResource("backend_abs_desc"),
        bullets = listOf(
            stringResource("backend_abs_bullet1"),
            stringResource("backend_abs_bullet2"),
            stringResource("backend_abs_bullet3"),
            stringResource("backend_abs_bullet4")
        )
    )
    BackendType.PLEX -> BackendMarketingInfo(
        title = "Plex",
        description = stringResource("backend_plex_desc"),
        bullets = listOf(
            stringResource("backend_plex_bullet1"),
            stringResource("backend_plex_bullet2"),
            stringResource("backend_plex_bullet3"),
            stringResource("backend_plex_bullet4")
        )
    )
    BackendType.JELLYFIN -> BackendMarketingInfo(
        title = "Jellyfin",
        description = stringResource("backend_jellyfin_desc"),
        bullets = listOf(
            stringResource("backend_jellyfin_bullet1"),
            stringResource("backend_jellyfin_bullet2"),
            stringResource("backend_jellyfin_bullet3")
        )
    )
    BackendType.GOOGLE_DRIVE -> BackendMarketingInfo(
        title = "Google Drive",
        description = stringResource("backend_gdrive_desc"),
        bullets = listOf(
            stringResource("backend_gdrive_bullet1"),
            stringResource("backend_gdrive_bullet2"),
            stringResource("backend_gdrive_bullet3"),
            stringResource("backend_gdrive_bullet4")
        )
    )
    BackendType.DROPBOX -> BackendMarketingInfo(
        title = "Dropbox",
        description = stringResource("backend_dropbox_desc"),
        bullets = listOf(
            stringResource("backend_dropbox_bullet1"),
            stringResource("backend_dropbox_bullet2"),
            stringResource("backend_dropbox_bullet3"),
            stringResource("backend_dropbox_bullet4")
        )
    )
    // In every branch the title is a fixed literal, while the description and bullets go through
    // resource keys.
    BackendType.LOCAL_FOLDER -> BackendMarketingInfo(
        title = "Local Folder Sync",
        description = stringResource("backend_local_desc"),
        bullets = listOf(
            stringResource("backend_local_bullet1"),
            stringResource("backend_local_bullet2")
        )
    )
}

/**
 * showBackground gives the preview a plain backdrop, and collapsed = false shows the bullet list
 * open.
 */
@Preview(showBackground = true)
@Composable
private fun BackendMarketingCardPreview() {
    androidx.compose.material3.MaterialTheme {
        BackendMarketingCard(
            type = BackendType.DRAROREN_SERVER,
            collapsed = false
        )
    }
}
