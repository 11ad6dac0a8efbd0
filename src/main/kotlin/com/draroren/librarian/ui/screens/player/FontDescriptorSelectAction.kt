/*
 * A function object that, when invoked, writes its catalog item's descriptor into the shared
 * selection state.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState

private class FontDescriptorSelectAction(
    private val item: FontCatalogItem,
    private val selectedDescriptor: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedDescriptor.value = item.descriptor
    }
}
