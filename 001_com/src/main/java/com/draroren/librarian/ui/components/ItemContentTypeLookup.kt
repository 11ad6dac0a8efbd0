package com.draroren.librarian.ui.components

import com.draroren.librarian.domain.download.DownloadProgress

class ItemContentTypeLookup(
    private val contentType: Function1<DownloadProgress, Any?>,
    private val items: List<DownloadProgress>
) : Function1<Int, Any?> {
    /**
     * Maps a list index to its item's content type; an out-of-range index throws.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
