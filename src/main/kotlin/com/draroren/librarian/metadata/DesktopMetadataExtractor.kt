/*
 * Reads audiobook metadata for a book directory on the desktop JVM, taken either from audio file
 * properties through Java Sound or from a librarian.json file, and writes librarian.json back.
 * Each public suspend method moves to Dispatchers.IO and checks that the path exists. Each one
 * logs and falls back to an empty ExtractedMetadata, or to doing nothing, instead of throwing. Tag
 * extraction takes its text fields from the first audio file by name and sums the durations of all
 * of them. File extraction hands librarian.json to parseLibrarianJsonContent, which accepts fields
 * at the root or nested under "book". createLibrarianJson reads any existing file and passes it
 * with the new metadata to LibrarianJsonWriter.merge, and the result replaces the file.
 */
package com.draroren.librarian.metadata

import com.draroren.librarian.domain.metadata.LibrarianJsonSerializer
import com.draroren.librarian.domain.metadata.PlatformMetadataExtractor
import com.draroren.librarian.domain.metadata.SharedMetadataExtractor.ExtractedMetadata
import com.draroren.librarian.domain.metadata.SharedMetadataExtractor.MetadataSource

import io.github.aakira.napier.Napier

import java.io.File

import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioSystem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * JVM/Desktop implementation of [PlatformMetadataExtractor].
 *
 * Uses Java Sound API (javax.sound.sampled) for audio file inspection and
 * kotlinx.serialization JSON APIs for reading librarian.json.
 *
 * ## Tag limitation
 * [extractFromAudioTags] only surfaces the basic properties that Java Sound
 * exposes (title, author/artist, album, comment) plus the summed duration.
 * It does **not** read fields such as narrator, published year or series number.
 */
class DesktopMetadataExtractor : PlatformMetadataExtractor {

    /**
     * Every Napier call in this class passes this tag, so its log lines can be filtered together.
     */
    private val TAG = "DesktopMetadataExtractor"

    // -------------------------------------------------------------------------
    // PlatformMetadataExtractor
    // -------------------------------------------------------------------------

    /**
     * Extracts metadata from audio file properties exposed by Java Sound API.
     *
     * Reads the property keys that `AudioSystem.getAudioFileFormat()` surfaces
     * for the first audio file (sorted by name). Not all properties are
     * populated for every format.
     */
    override suspend fun extractFromAudioTags(bookPath: String): ExtractedMetadata =
        withContext(Dispatchers.IO) {
            try {
                val dir = File(bookPath)
                if (!dir.exists()) {
                    Napier.w("Directory does not exist: $bookPath", tag = TAG)
                    return@withContext ExtractedMetadata()
                }

                // listFiles returns null when the path is a plain file rather than a directory, or
                // cannot be listed. The safe calls carry that null through to the "no audio files"
                // branch. Sorting is by plain string, so "10.mp3" comes before "2.mp3".
                val audioFiles = dir
                    .listFiles { file -> file.isFile && isAudioFile(file.name) }
                    ?.sortedBy { it.name }
                val firstAudioFile = audioFiles?.firstOrNull()

                if (firstAudioFile == null) {
                    Napier.d("No audio files found for tag extraction", tag = TAG)
                    return@withContext ExtractedMetadata()
                }

                // AudioSystem throws for a format that no installed provider can read. The whole
                // extraction then returns empty, with no duration either, even if later files
                // could be measured.
                val audioFileFormat: AudioFileFormat = try {
                    AudioSystem.getAudioFileFormat(firstAudioFile)
                } catch (e: Exception) {
                    Napier.w("Failed to read audio file format: ${e.message}", tag = TAG)
                    return@withContext ExtractedMetadata()
                }

                // Property key mappings:
                //   "comment"           → description
                //   "title"             → title
                //   "artist", "author"  → author
                //   "album"             → series
                val props = audioFileFormat.properties()

                val fieldMap = mutableMapOf<String, String>()
                // Keys are lowercased, so "Title" and "TITLE" both match. If both "artist" and
                // "author" are present, whichever the map yields last wins.
                props?.forEach { (k, v) ->
                    val keyLower = k.toString().lowercase()
                    when (keyLower) {
                        "title" -> fieldMap["title"] = v.toString()
                        "artist", "author" -> fieldMap["author"] = v.toString()
                        "album" -> fieldMap["series"] = v.toString()
                        "comment" -> fieldMap["description"] = v.toString()
                    }
                }

                // Compute total duration across all audio files
                var totalDurationSecs = 0
                // Each file's duration is frameLength / frameRate, truncated to whole seconds
                // before summing. Three files of 10.9 s therefore total 30, not 32. A file that
                // fails to open adds 0.
                audioFiles?.forEach { file ->
                    totalDurationSecs += try {
                        val stream = AudioSystem.getAudioInputStream(file)
                        val af = stream.format
                        val frameLength = stream.frameLength
                        val durationSecs = frameLength.toDouble() / af.frameRate
                        stream.close()
                        durationSecs.toInt()
                    } catch (_: Exception) {
                        0
                    }
                }

                // A total of 0 becomes null, so a book where no file could be measured reports no
                // duration rather than zero.
                return@withContext ExtractedMetadata(
                    title = fieldMap["title"],
                    author = fieldMap["author"],
                    series = fieldMap["series"],
                    // The remaining fields are not available from Java Sound properties
                    description = fieldMap["description"],
                    duration = totalDurationSecs.takeIf { it > 0 },
                    source = MetadataSource.AUDIO_TAGS
                )
            } catch (e: Exception) {
                Napier.e("Failed to extract audio tags: ${e.message}", tag = TAG, throwable = e)
                ExtractedMetadata()
            }
        }

    override suspend fun extractFromMetadataFiles(bookPath: String): ExtractedMetadata =
        withContext(Dispatchers.IO) {
            try {
                val dir = File(bookPath)
                if (!dir.exists()) {
                    Napier.w("Directory does not exist: $bookPath", tag = TAG)
                    return@withContext ExtractedMetadata()
                }

                // Check for librarian.json
                val libJson = File(dir, "librarian.json")
                // Only librarian.json is consulted. Without it the result is an empty
                // ExtractedMetadata.
                if (libJson.exists()) {
                    return@withContext extractFromLibrarianJson(libJson)
                }

                ExtractedMetadata()
            } catch (e: Exception) {
                Napier.e("Failed to extract metadata from files: ${e.message}", tag = TAG, throwable = e)
                ExtractedMetadata()
            }
        }

    override suspend fun createLibrarianJson(bookPath: String, metadata: ExtractedMetadata): Unit =
        withContext(Dispatchers.IO) {
            try {
                val dir = File(bookPath)
                if (!dir.exists()) {
                    return@withContext
                }

                val libJsonFile = File(dir, "librarian.json")
                // A read failure is treated the same as a missing file: merge receives null.
                val existingContent = if (libJsonFile.exists()) {
                    runCatching { libJsonFile.readText() }.getOrNull()
                } else {
                    null
                }

                libJsonFile.writeText(
                    LibrarianJsonWriter.merge(existingContent, metadata),
                )
                Napier.d("Wrote librarian.json for $bookPath", tag = TAG)
            } catch (e: Exception) {
                // Failures are only logged, so callers cannot tell whether the file was written.
                Napier.e("Failed to write librarian.json for $bookPath: ${e.message}", tag = TAG)
            }
        }

    // -------------------------------------------------------------------------
    // File parsers
    // -------------------------------------------------------------------------

    private fun extractFromLibrarianJson(file: File): ExtractedMetadata {
        return try {
            // A read error is caught here and gives an empty result; parse errors are caught
            // inside parseLibrarianJsonContent.
            parseLibrarianJsonContent(file.readText())
        } catch (e: Exception) {
            Napier.e("Failed to parse librarian.json: ${e.message}", tag = TAG)
            ExtractedMetadata()
        }
    }

    private fun parseLibrarianJsonContent(content: String): ExtractedMetadata {
        return try {
            // A root that is an array or a primitive yields an empty result instead of an
            // exception.
            val root = LibrarianJsonSerializer.json.parseToJsonElement(content) as? JsonObject
                ?: return ExtractedMetadata()
            // Fields are read from a "book" object when one exists, otherwise from the root
            // itself.
            val book = root["book"] as? JsonObject ?: root

            ExtractedMetadata(
                title = book.readStringValue("title"),
                author = book.readStringValue("author") ?: book.readFirstStringValue("author"),
                narrator = book.readStringValue("narrator") ?: book.readFirstStringValue("narrator"),
                series = book.readStringValue("series") ?: book.readFirstStringValue("series"),
                seriesNumber = book.readStringValue("seriesNumber"),
                description = book.readStringValue("description"),
                duration = book.readStringValue("duration")?.toIntOrNull(),
                publishedYear = book.readStringValue("publishedYear")?.toIntOrNull()
                    ?: book.readStringValue("releaseDate")?.take(4)?.toIntOrNull(),
                coverUrl = book.readStringValue("coverUrl"),
                source = MetadataSource.LIBRARIAN_JSON,
            )
        } catch (e: Exception) {
            Napier.w("Failed to parse librarian.json content: ${e.message}", tag = TAG)
            ExtractedMetadata()
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private fun isAudioFile(filename: String): Boolean {
        // The empty default means a name without a dot, such as "readme", yields "" and is
        // rejected. Lowercasing lets "Track.MP3" match "mp3".
        val extension = filename.substringAfterLast('.', "").lowercase()
        return extension in setOf("mp3", "m4a", "m4b", "aac", "opus", "ogg", "flac", "wav")
    }

    // Escapes backslashes, quotes and control characters for embedding in a JSON string
    private fun escapeJson(str: String): String {
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. For example, a"b becomes a\"b.
        return str
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
    }

    /**
     * Objects and arrays fail the JsonPrimitive cast and give null, which is what lets
     * readFirstStringValue handle array-valued fields.
     */
    private fun JsonObject.readStringValue(name: String): String? {
        // Blank strings and JSON null become null so that the array and releaseDate fallbacks still
        // apply.
        return (this[name] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    }

    private fun JsonObject.readFirstStringValue(name: String): String? {
        val values = this[name] as? JsonArray ?: return null
        // Only the first element is used. An empty array, a JSON null, or a non-primitive first
        // element gives null. A blank first string is returned as-is.
        return (values.firstOrNull() as? JsonPrimitive)?.contentOrNull
    }
}
