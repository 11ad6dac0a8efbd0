package com.draroren.librarian.ui.screens.skins

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.draroren.librarian.domain.player2.InstalledSkin

/** Item content for the installed-skins list: one [SkinListItem] per skin, callbacks bound to the skin's id. */
fun SkinItemContent(
    items: List<Any?>,
    activeSkinId: String,
    onSkinClick: (String) -> Unit,
    onSetActive: (String) -> Unit,
    onDelete: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val skin = items[index] as InstalledSkin
    SkinListItem(
        skin = skin,
        isActive = skin.id == activeSkinId,
        onClick = remember(onSkinClick, skin) { { onSkinClick(skin.id) } },
        onSetActive = remember(onSetActive, skin) { { onSetActive(skin.id) } },
        onDelete = remember(onDelete, skin) { { onDelete(skin.id) } },
    )
}
