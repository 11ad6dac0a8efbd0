package com.draroren.librarian.domain.local

import com.draroren.librarian.domain.model.AudioFileInfo
import com.draroren.librarian.domain.model.ChapterInfo
import java.io.File

class LocalLibraryCombiner(
    private val tempDir: File
) {

    data class CombineResult(
        val audioFile: File,
        val chapters: List<ChapterInfo>,
        val bookTitle: String,
        val bookAuthor: String
    )

    // One chapter per file, laid out back to back on a running timeline.
    private fun buildChaptersFromFiles(files: List<AudioFileInfo>): List<ChapterInfo> {
        var cursor = 0L
        return files.mapIndexed { index, audio ->
            val title = audio.name.substringBeforeLast('.', audio.name)
            ChapterInfo(
                index = index,
                title = title,
                startPositionMs = cursor,
                durationMs = audio.durationMs,
                trackIndex = index
            ).also {
                // The cursor advances after each chapter is built, so durations 1000 and 2000 give
                // starts 0 and 1000.
                cursor += audio.durationMs
            }
        }
    }

    private fun sanitizeDirName(raw: String): String {
        val cleaned = raw.trim().map { ch ->
            if (ch.isLetterOrDigit() || ch == ' ' || ch == '-' || ch == '_') ch else '_'
        }.joinToString("").trim()
        return cleaned
    }

    private fun shortHash(parts: List<String>): String {
        // The separator keeps ["ab","c"] and ["a","bc"] from hashing alike.
        val hash = parts.joinToString("|").hashCode()
        return java.lang.Integer.toString(Math.abs(hash), 36)
    }
}
