package com.draroren.librarian.domain.metadata

/**
 * Platform-specific interface for extracting book metadata
 */
interface PlatformMetadataExtractor {
    /**
     * Extract metadata from audio file tags
     * @param bookPath Path to the book directory
     * @return Extracted metadata
     */
    suspend fun extractFromAudioTags(bookPath: String): SharedMetadataExtractor.ExtractedMetadata

    /**
     * Extract metadata from existing metadata files
     * @param bookPath Path to the book directory
     * @return Extracted metadata
     */
    suspend fun extractFromMetadataFiles(bookPath: String): SharedMetadataExtractor.ExtractedMetadata

    /**
     * Create the librarian JSON with the given metadata
     * @param bookPath Path to the book directory
     * @param metadata Metadata to write
     */
    suspend fun createLibrarianJson(bookPath: String, metadata: SharedMetadataExtractor.ExtractedMetadata)
}
