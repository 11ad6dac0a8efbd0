/*
 * Bundles a heading with the installed skins listed beneath it.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.player2.InstalledSkin

data class SkinGroup(val title: String, val skins: List<InstalledSkin>)
