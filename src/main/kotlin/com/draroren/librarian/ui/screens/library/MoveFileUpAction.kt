/*
 * Moves a given file from its bound group to the previous group via the view model, so group 0
 * passes -1 as the target.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.AudioFileInfo

internal class MoveFileUpAction(
    private val viewModel: SplitBookViewModel,
    private val groupIndex: Int,
) : (AudioFileInfo) -> Unit {

    override fun invoke(file: AudioFileInfo) {
        viewModel.moveFile(file, groupIndex, groupIndex - 1)
    }
}
