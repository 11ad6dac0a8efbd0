/*
 * Moves a given file from its bound group to the following group via the view model, for example
 * from group 2 to group 3.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.AudioFileInfo

internal class MoveFileDownAction(
    private val viewModel: SplitBookViewModel,
    private val groupIndex: Int,
) : (AudioFileInfo) -> Unit {

    override fun invoke(file: AudioFileInfo) {
        viewModel.moveFile(file, groupIndex, groupIndex + 1)
    }
}
