package com.draroren.librarian.domain.metadata

import java.util.Comparator

/**
 * Compares two [FileInfo] values by [FileInfo.name].
 */
class AudioFilesByNameComparator : Comparator<FileInfo> {
    /**
     * Case-sensitive String order, so "Zeta" sorts before "alpha".
     */
    override fun compare(a: FileInfo, b: FileInfo): Int =
        compareValues(a.name, b.name)
}
