/*
 * Reads MOBI and EPUB ebooks from disk into page text on the IO dispatcher, logging failures and
 * returning null instead of throwing. getDocument sends non-EPUB formats through getPages and
 * wraps the pages with no chapters, while EPUB goes to EpubTextExtractor.extractDocument for
 * chapter data. Both EPUB paths first collect archive entries through readZipEntries.
 */
package com.draroren.librarian.fileviewer

import io.github.aakira.napier.Napier
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DesktopEbookRenderer : EbookRenderer {

    override suspend fun getDocument(path: String, format: EbookFormat): EbookDocument? =
        withContext(Dispatchers.IO) {
            if (format != EbookFormat.EPUB) {
                getPages(path, format)?.let { EbookDocument(pages = it) }
            } else {
                try {
                    readZipEntries(path)?.let { EpubTextExtractor.extractDocument(it) }
                } catch (e: Exception) {
                    Napier.w("DesktopEbookRenderer: failed to read EPUB chapters for $path", e)
                    null
                }
            }
        }

    override suspend fun getPages(path: String, format: EbookFormat): List<String>? = withContext(Dispatchers.IO) {
        try {
            when (format) {
                EbookFormat.MOBI  -> MobiTextExtractor.extractPages(File(path).readBytes())
                EbookFormat.EPUB  -> readZipEntries(path)?.let { EpubTextExtractor.extractPages(it) }
            }
        } catch (e: Exception) {
            Napier.w("DesktopEbookRenderer: failed to render $path", e)
            null
        }
    }

    /**
     * Walks the archive once, giving EpubTextExtractor a callback that advances to the next entry
     * name (null at the end) and a read bound to the current entry; use closes the stream
     * afterwards.
     */
    private fun readZipEntries(path: String): Map<String, ByteArray>? =
        ZipInputStream(FileInputStream(path)).use { zis ->
            EpubTextExtractor.readTextEntries(
                nextEntry = { zis.nextEntry?.name },
                read = zis::read,
            )
        }
}
