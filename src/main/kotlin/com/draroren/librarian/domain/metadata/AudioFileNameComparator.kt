/*
 * Orders audio file entries by name alone, with the injected string comparator deciding the order
 * of any two names.
 */
package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.model.AudioFileInfo

import java.util.Comparator

/**
 * Comparator for sorting AudioFileInfo objects by name
 */
class AudioFileNameComparator(private val comparator: Comparator<String>) : Comparator<AudioFileInfo> {
    override fun compare(a: AudioFileInfo, b: AudioFileInfo): Int {
        return comparator.compare(a.name, b.name)
    }
}
