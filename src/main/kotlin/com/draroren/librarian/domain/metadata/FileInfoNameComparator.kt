package com.draroren.librarian.domain.metadata

import java.util.Comparator

/**
 * Comparator for sorting FileInfo objects by name
 */
class FileInfoNameComparator(private val comparator: Comparator<String>) : Comparator<FileInfo> {
    /**
     * Only names are compared, so entries with equal names sort as equal.
     */
    override fun compare(a: FileInfo, b: FileInfo): Int {
        return comparator.compare(a.name, b.name)
    }
}
