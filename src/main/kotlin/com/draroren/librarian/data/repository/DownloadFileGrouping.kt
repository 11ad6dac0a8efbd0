/*
 * Groups download files by their type string as a lazy Grouping, ready for eachCount, fold or
 * aggregate.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.DownloadFileInfo

class DownloadFileGrouping(private val source : Iterable<DownloadFileInfo>) : Grouping<DownloadFileInfo, String> {
    override fun sourceIterator() : Iterator<DownloadFileInfo> = source.iterator()
    override fun keyOf(element : DownloadFileInfo) : String = element.type
}
