package com.draroren.librarian.domain.metadata

import java.util.Comparator

/**
 * Compares two FileInfo objects by file name.
 */
class FilesByNameComparator : Comparator<FileInfo>{
    /**
     * Character order, so "track10" sorts before "track2".
     */
    override fun compare(a: FileInfo, b: FileInfo): Int =
        compareValues(a.name, b.name)
}
