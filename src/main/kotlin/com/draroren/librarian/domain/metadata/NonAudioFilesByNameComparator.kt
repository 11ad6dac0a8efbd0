package com.draroren.librarian.domain.metadata

import java.util.Comparator

/**
 * Compares two [FileInfo] instances by their [FileInfo.name] property,
 * using the natural string order.
 */
class NonAudioFilesByNameComparator : Comparator<FileInfo> {
    /**
     * Equal names give 0, and a stable sort keeps their input order.
     */
    override fun compare(a: FileInfo, b: FileInfo): Int {
        return compareValues(a.name, b.name)
    }
}
