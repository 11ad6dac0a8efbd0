package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.model.ChapterInfo

/**
 * Platform-specific interface for extracting metadata from audio files
 */
interface PlatformAudioExtractor {
    /**
     * Extracts metadata from an audio file
     *
     * @param filePath Path to the audio file
     * @return Extracted audio metadata if available
     */
    suspend fun extractMetadata(filePath: String): AudioMetadata?

    /**
     * Extracts embedded cover art from an audio file
     *
     * @param filePath Path to the audio file
     * @return Cover image data if available
     */
    suspend fun extractEmbeddedCover(filePath: String): ByteArray?

    /**
     * Extracts chapter information from an audio file
     *
     * @param filePath Path to the audio file
     * @return List of chapter information
     */
    suspend fun extractChapters(filePath: String): List<ChapterInfo>

    /**
     * Gets the duration of an audio file
     *
     * @param filePath Path to the audio file
     * @return Duration in milliseconds
     */
    suspend fun extractDuration(filePath: String): Long?

    /**
     * Checks if the file is a valid audio file
     *
     * @param filePath Path to the file
     * @return true if valid audio file
     */
    suspend fun isValidAudioFile(filePath: String): Boolean
}
