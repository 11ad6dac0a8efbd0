package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.download.DownloadProgress

class ItemKeyLookup(
    private val key: Function1<DownloadProgress, Any>,
    private val items: List<DownloadProgress>
) : Function1<Int, Any> {
    /**
     * Maps a list index to its item's key; index must lie within items.
     */
    override operator fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
