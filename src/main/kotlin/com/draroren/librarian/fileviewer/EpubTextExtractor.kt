package com.draroren.librarian.fileviewer

/**
 * Extracts readable text from EPUBs. An EPUB is a ZIP of XHTML
 * documents whose reading order is declared in an OPF package manifest; this
 * walks container.xml -> OPF manifest/spine -> documents and strips tags.
 */
object EpubTextExtractor {

    const val MAX_ENTRY_BYTES = 16 * 1024 * 1024
    const val MAX_TOTAL_BYTES = 48 * 1024 * 1024
    private val textEntryExtensions = listOf(".opf", ".xhtml", ".html", ".htm", ".xml")

    internal fun isTextEntry(name: String): Boolean =
        textEntryExtensions.any { name.endsWith(it, ignoreCase = true) }

    /**
     * Reads only metadata/document entries — never images, fonts, or
     * stylesheets — within per-entry and total size limits.
     */
    fun readTextEntries(
        nextEntry: () -> String?,
        read: (ByteArray, Int, Int) -> Int,
    ): Map<String, ByteArray> {
        val entries = mutableMapOf<String, ByteArray>()
        var totalBytes = 0L
        while (true) {
            val name = nextEntry() ?: break
            if (!isTextEntry(name)) continue
            // An entry over MAX_ENTRY_BYTES is skipped, and the scan goes on to the next entry.
            val content = readAtMost(MAX_ENTRY_BYTES, read) ?: continue
            // The first entry that would push the total past MAX_TOTAL_BYTES ends the scan, so
            // later entries are never read, however small.
            if (totalBytes + content.size > MAX_TOTAL_BYTES) break
            totalBytes += content.size
            // A repeated entry name replaces the earlier content.
            entries[name] = content
        }
        return entries
    }

    private fun readAtMost(limit: Int, read: (ByteArray, Int, Int) -> Int): ByteArray? {
        val chunks = mutableListOf<ByteArray>()
        var size = 0
        while (true) {
            val buffer = ByteArray(64 * 1024)
            val bytesRead = read(buffer, 0, buffer.size)
            if (bytesRead < 0) break
            size += bytesRead
            // Gives up as soon as the limit is passed. Exactly limit bytes is still accepted.
            if (size > limit) return null
            chunks.add(buffer.copyOf(bytesRead))
        }
        val result = ByteArray(size)
        var offset = 0
        chunks.forEach { chunk ->
            chunk.copyInto(result, offset)
            offset += chunk.size
        }
        return result
    }

    /** Returns null when the EPUB can't be read or has no spine text. */
    fun extractPages(entries: Map<String, ByteArray>, pageSize: Int = 3000): List<String>? {
        val spinePaths = resolveSpineDocumentPaths(entries) ?: return null
        // A spine whose idrefs match no manifest item is treated like a missing spine.
        if (spinePaths.isEmpty()) return null
        val text = buildString {
            for (path in spinePaths) {
                // Spine documents absent from entries are passed over, whether they were filtered
                // out, over the cap or not in the archive.
                val html = entries[path]?.decodeToString() ?: continue
                append(MobiTextExtractor.stripMarkup(html))
                append("\n\n")
            }
        }.trim()
        if (text.isEmpty()) return null
        // With pageSize 3000, 7000 characters give pages of 3000, 3000 and 1000.
        return text.chunked(pageSize)
    }

    /**
     * Like [extractPages], but also builds a table of contents with one entry
     * per non-blank spine document at its chunked page position, titled by the
     * document's first heading tag or its spine position.
     */
    fun extractDocument(entries: Map<String, ByteArray>, pageSize: Int = 3000): EbookDocument? {
        require(pageSize > 0)
        val spinePaths = resolveSpineDocumentPaths(entries) ?: return null
        val text = StringBuilder()
        val chapters = mutableListOf<EbookChapter>()
        spinePaths.forEachIndexed { index, path ->
            val html = entries[path]?.decodeToString() ?: return@forEachIndexed
            val converted = MobiTextExtractor.stripMarkup(html)
            if (converted.isBlank()) return@forEachIndexed
            // The separator goes in before the offset is taken, so a chapter's page is where its
            // own text starts. After 2999 characters plus the separator, offset 3001 gives page 1.
            if (text.isNotEmpty()) text.append("\n\n")
            val pageIndex = text.length / pageSize
            // The raw markup is searched, and the first heading wins. Without DOT_MATCHES_ALL,
            // heading text spanning lines does not match, and the fallback title is used.
            val heading = Regex(
                "<h[1-6]\\b[^>]*>(.*?)</h[1-6]>",
                RegexOption.IGNORE_CASE,
            ).find(html)?.groupValues?.get(1)
                ?.let { MobiTextExtractor.stripMarkup(it).ifBlank { null } }
            // Numbers follow spine position, so skipped documents leave gaps.
            chapters += EbookChapter(title = heading ?: "Chapter ${index + 1}", pageIndex)
            text.append(converted)
        }
        if (text.isEmpty()) return null
        return EbookDocument(pages = text.toString().chunked(pageSize), chapters = chapters)
    }

    /** Spine reading order as entry paths; null when OPF structure is missing. */
    internal fun resolveSpineDocumentPaths(entries: Map<String, ByteArray>): List<String>? {
        // The OPF location comes from the first rootfile tag only.
        val containerXml = entries["META-INF/container.xml"]?.decodeToString() ?: return null
        val rootfileTag = Regex("<rootfile\\b[^>]*>").find(containerXml)?.value ?: return null
        val opfPath = extractAttr(rootfileTag, "full-path") ?: return null
        val opf = entries[opfPath]?.decodeToString() ?: return null
        // Manifest hrefs are relative to the OPF's directory. An OPF at the archive root gives an
        // empty base.
        val opfDir = opfPath.substringBeforeLast('/', missingDelimiterValue = "")

        val manifest = Regex("<item\\b[^>]*/?>").findAll(opf).mapNotNull { match ->
            val tag = match.value
            val id = extractAttr(tag, "id") ?: return@mapNotNull null
            val href = extractAttr(tag, "href") ?: return@mapNotNull null
            id to href
        }.toMap()
        if (manifest.isEmpty()) return null

        val spineIdrefs = Regex("<itemref\\b[^>]*/?>").findAll(opf)
            .mapNotNull { extractAttr(it.value, "idref") }
            .toList()
        if (spineIdrefs.isEmpty()) return null

        return spineIdrefs.mapNotNull { idref ->
            manifest[idref]?.let { relativeHref ->
                resolveRelativePath(opfDir, relativeHref)
            }
        }
    }

    // Accepts both single- and double-quoted attribute values, per XML.
    private fun extractAttr(tag: String, name: String): String? {
        Regex("$name\\s*=\\s*\"([^\"]*)\"").find(tag)?.let { return it.groupValues[1] }
        return Regex("$name\\s*=\\s*'([^']*)'").find(tag)?.groupValues?.get(1)
    }

    /**
     * '..' above the root is dropped. For example, 'OEBPS' with '../Text/a.xhtml' becomes
     * 'Text/a.xhtml'.
     */
    private fun resolveRelativePath(baseDir: String, relativeHref: String): String {
        val combined = if (baseDir.isEmpty()) relativeHref else "$baseDir/$relativeHref"
        val segments = ArrayDeque<String>()
        for (segment in combined.split('/')) {
            when (segment) {
                "", "." -> Unit
                ".." -> if (segments.isNotEmpty()) segments.removeLast()
                else -> segments.addLast(segment)
            }
        }
        return segments.joinToString("/")
    }
}
