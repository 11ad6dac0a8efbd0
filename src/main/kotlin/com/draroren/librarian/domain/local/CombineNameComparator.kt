package com.draroren.librarian.domain.local

import com.draroren.librarian.domain.model.AudioFileInfo

/**
 * Compare two [AudioFileInfo] by file name (not path) using the wrapped name comparator.
 */
class CombineNameComparator<T>(
    private val comparator: Comparator<String>,
) : Comparator<AudioFileInfo> {
    /**
     * Only names count, so same-named files in different folders compare equal.
     */
    override fun compare(a: AudioFileInfo, b: AudioFileInfo): Int =
        comparator.compare(a.name, b.name)
}
