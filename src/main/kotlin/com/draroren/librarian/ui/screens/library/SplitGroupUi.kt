/*
 * Holds one editable split group: a title and its audio files.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.Immutable
import com.draroren.librarian.domain.model.AudioFileInfo

@Immutable
data class SplitGroupUi(
    val title: String,
    val files: List<AudioFileInfo>
)
