package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.model.HistoryEventInfo
import com.draroren.librarian.util.filesystem.PathNormalization
import java.net.URLDecoder
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * Shared metadata extraction logic for both standard and SAF audiobooks.
 */
class SharedMetadataExtractor {
    
    /**
     * Titles are trimmed and lowercased with Locale.ROOT before lookup, so every entry here must
     * be lowercase.
     */
    private val GENERIC_TITLES = setOf(
        "audiobooks",
        "audiobook",
        "unknown",
        "untitled",
        "audio books"
    )

    data class ExtractedMetadata(
        val title: String? = null,
        val author: String? = null,
        val series: String? = null,
        val seriesNumber: String? = null,
        val narrator: String? = null,
        val description: String? = null,
        val publishedYear: Int? = null,
        val duration: Int? = null,
        val genres: List<String> = emptyList(),
        val coverUrl: String? = null,
        val rating: Float? = null,
        val apiId: Int? = null,
        val listeningHistory: List<HistoryEventInfo> = emptyList(),
        val source: MetadataSource = MetadataSource.DIRECTORY_PARSING
    )

    enum class MetadataSource {
        LIBRARIAN_JSON,         // .librarian.json - HIGHEST PRIORITY
        METADATA_ABS,           // metadata.abs
        AUDIO_TAGS,             // Audio file tags
        MANIFEST_JSON,          // manifest.json
        TEXT_FILES,             // Text files
        DIRECTORY_PARSING       // Directory path structure - LOWEST PRIORITY
    }

    /**
     * Extract metadata using the standard priority order:
     * 1. Metadata files
     * 2. Audio file tags
     * 3. Directory path parsing (fallback)
     * 4. Creates .librarian.json when any metadata was found
     */
    suspend fun extractMetadata(
        bookPath: String,
        platformExtractor: PlatformMetadataExtractor,
        // The folder path that names author/series/title, relative to the library root when the
        // files are read from an absolute bookPath.
        directoryPath: String = bookPath,
    ): ExtractedMetadata {
        return try {
            val sources = mutableListOf<ExtractedMetadata>()

            // 1. Try metadata files first
            try {
                val fileMetadataResult = platformExtractor.extractFromMetadataFiles(bookPath)
                // A failure in one extractor skips only that source; the others still run.
                if (hasAnyMetadata(fileMetadataResult)) {
                    sources.add(fileMetadataResult)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Non-fatal: continue with embedded/directory metadata.
            }

            // 2. Try audio file tags
            try {
                val embeddedResult = platformExtractor.extractFromAudioTags(bookPath)
                if (hasAnyMetadata(embeddedResult)) {
                    sources.add(embeddedResult.copy(source = MetadataSource.AUDIO_TAGS))
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Non-fatal: continue with directory parsing.
            }

            // 3. Parse directory path as fallback
            val directoryMetadata = extractFromDirectoryPath(directoryPath)
            if (hasAnyMetadata(directoryMetadata)) {
                sources.add(directoryMetadata.copy(source = MetadataSource.DIRECTORY_PARSING))
            }

            // Sources were added in fixed order, but merging sorts by MetadataSource ordinal, so
            // priority comes from each entry's source tag rather than list position. Metadata-file
            // results keep whatever source the platform extractor set, while audio tags and
            // directory results are stamped here.
            val merged = mergeMetadataSources(sources)

            // 4. Create .librarian.json file if we have metadata
            if (hasAnyMetadata(merged)) {
                try {
                    platformExtractor.createLibrarianJson(bookPath, merged)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    // Non-fatal: the merged metadata is still returned.
                }
            }

            merged
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Any other failure outside the guarded steps returns metadata with every field empty, and
            // no .librarian.json is written.
            ExtractedMetadata()
        }
    }

    /**
     * Extract metadata from directory path structure.
     */
    private fun extractFromDirectoryPath(path: String): ExtractedMetadata {
        return try {
            // Try normalized path first
            val normalized = PathNormalization.normalize(path) ?: extractPathFromSafUri(path)

            // dropWhile strips only leading container segments; a matching name deeper in the path
            // is kept. For example, "Audiobooks/Author/Saga/2 Dawn" gives author "Author", series
            // "Saga", title "Dawn" and series number "2". Segments after the third are ignored.
            val parts = normalized
                .split('/', '\\')
                .filter { it.isNotBlank() }
                .dropWhile {
                    it.equals("audiobooks", ignoreCase = true) ||
                    it.equals("Audiobooks", ignoreCase = true) ||
                    it.equals("books", ignoreCase = true) ||
                    it.equals("Books", ignoreCase = true) ||
                    it.equals("audio", ignoreCase = true) ||
                    it.equals("Audio", ignoreCase = true) ||
                    it.equals("Documents", ignoreCase = true) ||
                    it.equals("Documents", ignoreCase = true) ||
                    it.startsWith("primary:") ||
                    it.contains("externalstorage", ignoreCase = true)
                }

            when (parts.size) {
                // An empty path, or one made only of stripped segments, still yields the "Local
                // Audio" title.
                0, 1 -> {
                    val rawTitle = parts.lastOrNull() ?: "Local Audio"
                    val (cleanTitle, seriesNum) = extractSeriesNumberFromTitle(rawTitle)
                    ExtractedMetadata(title = cleanTitle, seriesNumber = seriesNum)
                }
                2 -> {
                    val author = parts[0]
                    val rawTitle = parts[1]
                    val (cleanTitle, seriesNum) = extractSeriesNumberFromTitle(rawTitle)
                    ExtractedMetadata(
                        title = cleanTitle,
                        author = author,
                        seriesNumber = seriesNum
                    )
                }
                else -> {
                    val author = parts[0]
                    val series = parts[1]
                    val rawTitle = parts[2]
                    val (cleanTitle, seriesNum) = extractSeriesNumberFromTitle(rawTitle)
                    ExtractedMetadata(
                        title = cleanTitle,
                        author = author,
                        series = series,
                        seriesNumber = seriesNum
                    )
                }
            }
        } catch (_: Exception) {
            // A parsing failure still yields a placeholder title.
            ExtractedMetadata(title = "Local Audio")
        }
    }

    /**
     * Extract a readable path from SAF content:// URI for display purposes.
     */
    private fun extractPathFromSafUri(path: String): String {
        return try {
            if (!path.startsWith("content://")) {
                return urlDecode(path)
            }

            // Extract document part from SAF URI
            val documentIndex = path.indexOf("/document/")
            if (documentIndex >= 0) {
                // 10 is the length of "/document/", so the substring starts right after it.
                val encodedDocPath = path.substring(documentIndex + 10) // Skip "/document/"
                val decodedDocPath = urlDecode(encodedDocPath)

                // Handle primary: scheme
                if (decodedDocPath.startsWith("primary:")) {
                    // 8 is the length of "primary:", which leaves a storage-relative path.
                    return decodedDocPath.substring(8) // Skip "primary:"
                }

                return decodedDocPath
            }

            // Fallback: extract last meaningful part
            val lastSlash = path.lastIndexOf('/')
            // A URI without "/document/" keeps only its last segment, so the directory parser sees
            // at most one part.
            if (lastSlash >= 0) {
                return urlDecode(path.substring(lastSlash + 1))
            }

            "Local Audio"
        } catch (_: Exception) {
            "Local Audio"
        }
    }

    /**
     * URL decode for path display.
     */
    private fun urlDecode(encoded: String): String {
        return try {
            // Every percent escape is decoded as UTF-8 and a literal "+" is kept, and "%2F" turns
            // into a separator before the path is split.
            URLDecoder.decode(encoded.replace("+", "%2B"), "UTF-8")
        } catch (_: Exception) {
            encoded
        }
    }

    /**
     * Extract series number from title if present.
     * Handles patterns like:
     * - "1 Harry Potter" -> ("Harry Potter", "1")
     * - "2 Lord of the Rings" -> ("Lord of the Rings", "2")
     * - "Harry Potter (Book 1)" -> ("Harry Potter", "1")
     * - "Foundation Book 3" -> ("Foundation", "3")
     */
    private fun extractSeriesNumberFromTitle(title: String): Pair<String, String?> {
        return try {
            // Pattern 1: Number at start followed by space and title
            // "1 Harry Potter" -> ("Harry Potter", "1")
            val numberPrefixRegex = Regex("^(\\d+)\\s+(.+)")
            // The numeric prefix is checked first, so a title that starts with digits and a space
            // always takes that number, even if it also ends with "Book N".
            val numberPrefixMatch = numberPrefixRegex.find(title)
            if (numberPrefixMatch != null) {
                val number = numberPrefixMatch.groupValues[1]
                val cleanTitle = numberPrefixMatch.groupValues[2]
                return Pair(cleanTitle, number)
            }

            // Pattern 2: "Title (Book N)" -> ("Title", "N")
            val bracketNumberRegex = Regex("(.+)\\s\\(Book\\s(\\d+)\\)")
            val bracketNumberMatch = bracketNumberRegex.find(title)
            if (bracketNumberMatch != null) {
                val cleanTitle = bracketNumberMatch.groupValues[1]
                val number = bracketNumberMatch.groupValues[2]
                return Pair(cleanTitle.trim(), number)
            }

            // Pattern 3: "Title Book N" -> ("Title", "N")
            val trailingBookNumberRegex = Regex("(.+)\\sBook\\s(\\d+)")
            val trailingBookNumberMatch = trailingBookNumberRegex.find(title)
            if (trailingBookNumberMatch != null) {
                val cleanTitle = trailingBookNumberMatch.groupValues[1]
                val number = trailingBookNumberMatch.groupValues[2]
                return Pair(cleanTitle.trim(), number)
            }

            // No series number found
            Pair(title, null)
        } catch (_: Exception) {
            Pair(title, null)
        }
    }

    /**
     * Merge metadata from multiple sources with priority order.
     * For each field the first usable value from the highest priority source wins.
     */
    private fun mergeMetadataSources(sources: List<ExtractedMetadata>): ExtractedMetadata {
        if (sources.isEmpty()) {
            return ExtractedMetadata()
        }

        // A single source needs no sorting, but its title is still sanitized, so the result may
        // lose its only title.
        if (sources.size == 1) {
            return sanitized(sources.first())
        }

        // Sort by priority (LIBRARIAN_JSON, METADATA_ABS, AUDIO_TAGS, MANIFEST_JSON, TEXT_FILES, DIRECTORY_PARSING)
        val sorted = sources.sortedBy { it.source.ordinal }

        // Only title and author skip empty or generic values. Every other scalar field takes the
        // first non-null value, so an empty string from a higher-priority source still wins.
        // Genres and listening history come whole from the first source with a non-empty list and
        // are never combined. The merged source is the highest-priority one present.
        return sanitized(
            ExtractedMetadata(
                title = sorted.firstNotNullOfOrNull { sanitizeTitle(it.title) },
                author = sorted.firstNotNullOfOrNull { it.author?.takeIf { value -> value.isNotBlank() } },
                series = sorted.firstNotNullOfOrNull { it.series },
                seriesNumber = sorted.firstNotNullOfOrNull { it.seriesNumber },
                narrator = sorted.firstNotNullOfOrNull { it.narrator },
                description = sorted.firstNotNullOfOrNull { it.description },
                publishedYear = sorted.firstNotNullOfOrNull { it.publishedYear },
                duration = sorted.firstNotNullOfOrNull { it.duration },
                genres = sorted.firstOrNull { it.genres.isNotEmpty() }?.genres ?: emptyList(),
                coverUrl = sorted.firstNotNullOfOrNull { it.coverUrl },
                rating = sorted.firstNotNullOfOrNull { it.rating },
                apiId = sorted.firstNotNullOfOrNull { it.apiId },
                listeningHistory = sorted.firstOrNull { it.listeningHistory.isNotEmpty() }?.listeningHistory
                    ?: emptyList(),
                source = sorted.firstOrNull()?.source ?: MetadataSource.DIRECTORY_PARSING
            )
        )
    }

    /**
     * Check if metadata contains any useful information.
     */
    private fun hasAnyMetadata(metadata: ExtractedMetadata): Boolean {
        // Only null and empty lists count as absent; empty strings count as metadata here.
        return metadata.title != null ||
               metadata.author != null ||
               metadata.series != null ||
               metadata.seriesNumber != null ||
               metadata.narrator != null ||
               metadata.description != null ||
               metadata.publishedYear != null ||
               metadata.duration != null ||
               metadata.genres.isNotEmpty() ||
               metadata.coverUrl != null ||
               metadata.rating != null ||
               metadata.apiId != null ||
               metadata.listeningHistory.isNotEmpty()
    }

    private fun summarize(metadata: ExtractedMetadata): String {
        val parts = mutableListOf<String>()
        metadata.title?.let { parts.add("title='$it'") }
        metadata.author?.let { parts.add("author='$it'") }
        metadata.series?.let { parts.add("series='$it'") }
        metadata.seriesNumber?.let { parts.add("seriesNumber=$it") }
        return parts.joinToString(", ")
    }

    private fun sanitized(metadata: ExtractedMetadata): ExtractedMetadata {
        return metadata.copy(title = sanitizeTitle(metadata.title))
    }

    private fun sanitizeTitle(rawTitle: String?): String? {
        // A blank title becomes null, just as a generic one does, so the merge can fall through to
        // a lower-priority source.
        val trimmed = rawTitle?.trim().takeIf { !it.isNullOrEmpty() } ?: return null
        val normalized = trimmed.lowercase(Locale.ROOT)
        return if (GENERIC_TITLES.contains(normalized)) null else trimmed
    }
}
