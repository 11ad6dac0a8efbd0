/*
 * Binds one node to a long-click callback, so the pair can be used as a no-argument action.
 */
package com.draroren.librarian.ui.screens.library.components.views

import com.draroren.librarian.domain.local.LocalNode

internal class FolderBrowserNodeLongClick(
    private val onNodeLongClick: (LocalNode) -> Unit,
    private val node: LocalNode,
) : () -> Unit {
    override fun invoke() = onNodeLongClick(node)
}
