package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.local.SplitFileMarker
import com.draroren.librarian.domain.model.AudioFileInfo
import com.draroren.librarian.domain.model.LibrarianMetadata
import com.draroren.librarian.util.NaturalAudioOrder
import com.draroren.librarian.util.filesystem.PathNormalization
import io.github.aakira.napier.Napier
import kotlin.time.measureTime

class MetadataService(
  private val fileOps: PlatformFileOperations,
  private val audioExtractor: PlatformAudioExtractor,
) {
  /**
   * Recursively scan for audio files and extract their durations.
   */
  private suspend fun listAudioFilesRecursivelyWithMetadata(
    contentPath: String,
    relativeContentDir: String,
  ): List<AudioFileInfo> {
    val allFiles = mutableListOf<AudioFileInfo>()
    val queue = ArrayDeque<String>()
    queue.add(contentPath)

    // Safety limit: scan a maximum of 20 directories to prevent runaway scanning
    var dirsProcessed = 0
    val maxDirs = 20

    // Breadth-first scan that stops after 20 directories; any directories still queued are skipped
    // without a warning.
    while (queue.isNotEmpty() && dirsProcessed < maxDirs) {
      val currentPath = queue.removeFirst()
      dirsProcessed++

      val filesInDir = listAudioFilesWithMetadata(currentPath, relativeContentDir)
      allFiles.addAll(filesInDir)

      try {
        // If subdirectories cannot be listed, the error is logged and the scan continues; files
        // already collected from this directory are kept.
        queue.addAll(fileOps.listSubdirectories(currentPath).map { it.path })
      } catch (e: Exception) {
        Napier.w("Failed to list subdirectories in $currentPath", e, tag = "MetadataService")
      }
    }

    // Files from all directories are merged into one list sorted by name, while each file's
    // fileIndex still counts from 1 within its own directory.
    return allFiles.sortedWith(compareBy(NaturalAudioOrder) { it.name })
  }

  /**
   * Scan for audio files and extract their durations.
   * Respects split-files marker to exclude split parts from the library.
   */
  private suspend fun listAudioFilesWithMetadata(
    contentPath: String,
    relativeContentDir: String,
    cache: LibrarianMetadata? = null,
  ): List<AudioFileInfo> {
    // Read existing split-files marker
    val claimedFiles = SplitFileMarker.parse(
      fileOps.readFile(contentPath, ".split-files.json")?.decodeToString(),
    )

    // List all audio files but filter out claimed split parts
    val allAudioFiles = fileOps.listAudioFiles(contentPath)
      .filter { it.name !in claimedFiles }
      .sortedWith(compareBy(NaturalAudioOrder) { it.name })

    // READ FROM CACHE IF POSSIBLE
    val cachedDurations = cache?.audioFiles?.associate { it.name to (it.sizeBytes to it.durationMs) } ?: emptyMap()

    val result = mutableListOf<AudioFileInfo>()

    measureTime {
      for ((index, file) in allAudioFiles.withIndex()) {
        val cached = cachedDurations[file.name]
        // A cached duration is reused only when the file size still matches and the duration is
        // above zero, so a failed extraction stored as 0 is retried on the next scan.
        val duration = if (cached != null && cached.first == file.sizeBytes && cached.second > 0L) {
          cached.second
        } else {
          audioExtractor.extractDuration(file.path) ?: 0L
        }

        // fileIndex is the 1-based position after split parts are removed and the list is sorted.
        result.add(AudioFileInfo(
          name = file.name,
          filePath = file.path,
          durationMs = duration,
          sizeBytes = file.sizeBytes,
          fileIndex = index + 1,
          format = file.format,
        ))
      }
    }

    return result
  }

  // ── Path Helpers ────────────────────────────────────────────────

  /**
   * Compute a "relative content directory" path by normalizing the content path,
   * falling back to the content path itself when it cannot be normalized.
   */
  private fun computeRelativeContentDir(contentPath: String): String =
    PathNormalization.normalize(contentPath) ?: contentPath

  /**
   * Extract a relative file name from an absolute path for display.
   * For SAF document URIs (content://tree/.../document/...), extracts just the filename.
   * For regular file paths, strips the parent content directory prefix.
   */
  private fun toRelativeFileName(path: String, contentPath: String): String {
    return try {
      if (path.isBlank()) return path
      // For SAF document URIs, just get the filename component
      if (path.startsWith("content://")) {
        // Pattern: content://tree/.../document/{encoded_path}
        val documentIdx = path.indexOf("/document/")
        // Needs at least one character after "/document/"; otherwise the last path segment is
        // used.
        if (documentIdx >= 0 && documentIdx + "/document/".length < path.length) {
          val documentIdPart = path.substring(documentIdx + "/document/".length)
          // Decode URI encoding for the filename
          val decoded =
            documentIdPart
              .replace("%3A", ":")
              .replace("%2F", "/")
              .replace("%20", " ")
              .replace("%2C", ",")
              .replace("%27", "'")
              .replace("%28", "(")
              .replace("%29", ")")
          // "primary%3ABooks%2FPart 1.mp3" decodes to "primary:Books/Part 1.mp3" and yields "Part
          // 1.mp3".
          return decoded.substringAfterLast('/')
        }
        return path.substringAfterLast('/')
      }
      // For regular file paths, strip parent prefix
      if (contentPath.isNotBlank() && path.startsWith(contentPath)) {
        // "/a/b" and "/a/b/c/x.mp3" give "c/x.mp3".
        return path.removePrefix(contentPath).removePrefix("/")
      }
      path.substringAfterLast('/')
    } catch (e: Exception) {
      path.substringAfterLast('/')
    }
  }
}
