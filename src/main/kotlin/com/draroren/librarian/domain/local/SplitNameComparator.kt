package com.draroren.librarian.domain.local

import com.draroren.librarian.domain.model.AudioFileInfo

/**
 * Compares per-file media entries by their entry name (just the name, not the full path).
 */
class SplitNameComparator<T>(
    private val comparator: Comparator<String>,
) : Comparator<AudioFileInfo> {
    /**
     * Directory is ignored; equal names return 0 regardless of where files live.
     */
    override fun compare(a: AudioFileInfo, b: AudioFileInfo): Int =
        comparator.compare(a.name, b.name)
}
