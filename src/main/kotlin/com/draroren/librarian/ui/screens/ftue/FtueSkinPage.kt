/*
 * Shows the first-run theme picker, which loads the built-in skins once and lists them as
 * selectable cards. The page keeps no selection of its own: it reads selectedSkinId from the
 * caller and reports picks through onSkinSelected, so the highlighted card follows whatever the
 * caller passes back. FtueSkinPage loads the skins and fills in a missing selection. Each card is
 * drawn by FtueSkinCard, which holds its own preview-dialog flag and calls onAdvance only after a
 * pick is confirmed in that dialog.
 */
package com.draroren.librarian.ui.screens.ftue

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.ZipUtils
import com.draroren.librarian.ui.screens.player.SkinMiniPreview
import com.draroren.librarian.ui.screens.player.SkinPreviewDialog
import org.koin.compose.koinInject

/**
 * Theme-picking page of the first-run tour. Every built-in skin is listed as a tappable,
 * vertically-scrolling card; tapping a card selects that skin, and tapping its mini preview
 * opens a larger preview from which the skin can be selected and the page left.
 */
@Composable
internal fun FtueSkinPage(
    selectedSkinId: String?,
    onSkinSelected: (String) -> Unit,
    onAdvance: () -> Unit,
    skinStorage: SkinStorage = koinInject(),
    zipUtils: ZipUtils = koinInject(),
) {
    // Built-in skins only, sorted by name.
    val builtInSkins by produceState<List<InstalledSkin>>(initialValue = emptyList()) {
        // produceState has no keys here, so the list is built once when the page enters
        // composition and stays empty until the call returns; every built-in id is passed for
        // eager extraction.
        value = BuiltInSkins
            .getAllBuiltInSkins(
                skinStorage = skinStorage,
                zipUtils = zipUtils,
                eagerExtractSkins = BuiltInSkins.getBuiltInSkinIds(),
            )
            .sortedBy { it.manifest.skinName }
    }

    // Ensure a valid selection: the default skin if listed, else the first listed, else the default id.
    LaunchedEffect(builtInSkins, selectedSkinId) {
        // Only fills a missing selection and never overrides a caller's choice. The effect also
        // runs on the first composition, while the list is still empty, so it resolves to
        // defaultId at once; once the caller passes that id back, later runs skip this branch.
        if (selectedSkinId == null) {
            val defaultId = BuiltInSkins.defaultSkinId()
            // Example: with skins named B and A loaded and the default id absent, the sorted list
            // puts A first, so A's id is chosen.
            val resolved = builtInSkins.firstOrNull { it.id == defaultId }?.id
                ?: builtInSkins.firstOrNull()?.id
                ?: defaultId
            onSkinSelected(resolved)
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item {
            Text(
                text = "Choose a theme",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
        }
        item {
            Text(
                text = "Tap a card to pick it, or tap its preview for a closer look.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // An empty list, whether still loading or loaded with no skins, shows the spinner in place
        // of cards.
        if (builtInSkins.isEmpty()) {
            item {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            }
        } else {
            // Keying by id ties each card's remembered dialog flag to its skin. LazyColumn
            // requires unique keys, so two skins sharing an id would fail here.
            items(builtInSkins, key = { it.id }) { skin ->
                FtueSkinCard(
                    skin = skin,
                    selected = skin.id == selectedSkinId,
                    onClick = { onSkinSelected(skin.id) },
                    onAdvance = onAdvance,
                )
            }
        }
    }
}

@Composable
private fun FtueSkinCard(
    skin: InstalledSkin,
    selected: Boolean,
    onClick: () -> Unit,
    onAdvance: () -> Unit,
) {
    // Each card has its own flag, so at most that card's dialog opens from its preview.
    var showPreviewDialog by remember { mutableStateOf(false) }

    // The border is added only when the card is selected. Together with the higher elevation
    // below, it is the only visual mark of selection.
    val cardModifier = Modifier
        .fillMaxWidth()
        .clickable(onClick = onClick)
        .then(
            if (selected) Modifier.border(
                width = 2.dp,
                color = MaterialTheme.colorScheme.primary,
                shape = RoundedCornerShape(8.dp),
            ) else Modifier
        )
    Card(
        modifier = cardModifier,
        shape = RoundedCornerShape(8.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = if (selected) 4.dp else 1.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The preview has its own click handler, which opens the dialog instead of calling the
            // card's onClick.
            SkinMiniPreview(
                skin = skin,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)),
                onClick = { showPreviewDialog = true },
            )
            // The weight lets the text column take the width left after the preview.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = skin.manifest.skinName,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // A blank description falls back to the author. Example: description "  " with
                // author "Ann" shows "Ann"; if both are null or blank, no subtitle is drawn.
                val subtitle = skin.manifest.description?.takeIf { it.isNotBlank() }
                    ?: skin.manifest.author?.takeIf { it.isNotBlank() }
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                    )
                }
            }
        }
    }

    // Opened from the mini preview: shows the skin at a larger scale.
    if (showPreviewDialog) {
        // onSelect selects the skin, then closes the dialog, then advances, so the selection
        // reaches the caller before the page is left.
        SkinPreviewDialog(
            skin = skin,
            onDismiss = { showPreviewDialog = false },
            onSelect = {
                onClick()
                showPreviewDialog = false
                // Confirming from the large preview selects the skin and advances past this page.
                onAdvance()
            },
            confirmLabel = "Select",
        )
    }
}
