/*
 * Draws one row of a lazy font catalog. The entry point takes the item at index and marks it
 * selected when its descriptor equals the shared state. Its click handler writes that descriptor
 * back into the state. FontCatalogRow loads a font family for the descriptor and shows the name in
 * that font, with its source and a check mark.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.ZipUtils

import io.ktor.client.HttpClient

@Composable
internal fun FontCatalogItemContent(
    items: List<FontCatalogItem>,
    selectedDescriptorState: MutableState<FontDescriptor?>,
    httpClient: HttpClient,
    skinManager: SkinManager,
    skinStorage: SkinStorage,
    zipUtils: ZipUtils,
    scope: LazyItemScope,
    index: Int
) {
    // index must lie within items, or this lookup throws IndexOutOfBoundsException.
    val item = items[index]
    val isSelected = selectedDescriptorState.value == item.descriptor
    // Keyed on the state and the item, so recompositions reuse one lambda until either changes. A
    // click moves the check to this row.
    val onClick = remember(selectedDescriptorState, item) {
        { selectedDescriptorState.value = item.descriptor }
    }
    FontCatalogRow(
        item = item,
        isSelected = isSelected,
        onClick = onClick,
        httpClient = httpClient,
        skinManager = skinManager,
        skinStorage = skinStorage,
        zipUtils = zipUtils
    )
}

/** A font's descriptor string as the settings store it, e.g. "google:Roboto". */
typealias FontDescriptor = String

/** One catalog entry: its name drawn in its own font, its source, and a check when selected. */
@Composable
private fun FontCatalogRow(
    item: FontCatalogItem,
    isSelected: Boolean,
    onClick: () -> Unit,
    httpClient: HttpClient,
    skinManager: SkinManager,
    skinStorage: SkinStorage,
    zipUtils: ZipUtils,
) {
    // The descriptor and the network, skin and zip helpers are all passed on to the font loader.
    val fontFamily = rememberSkinFontFamily(item.descriptor, emptyList(), null, httpClient, skinManager, skinStorage, zipUtils)
    ListItem(
        headlineContent = { Text(item.displayName, fontFamily = fontFamily) },
        supportingContent = { Text(item.sourceSkinName ?: item.sourceType.name.lowercase()) },
        trailingContent = { if (isSelected) Icon(Icons.Default.Check, contentDescription = "Selected") },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
