package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.lazy.LazyItemScope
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
    // index must be valid for items, or this throws.
    val item = items[index]
    // Compares descriptors with equals, so items with equal descriptors all show as selected.
    val isSelected = selectedDescriptorState.value == item.descriptor
    // Keyed on state and item, so the click lambda stays the same until either changes.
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
