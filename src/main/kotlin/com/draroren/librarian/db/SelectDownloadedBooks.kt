/*
 * Holds one selected book row as an immutable value whose 56 properties keep the query's
 * snake_case column names and their Long, Double or String types.
 */
package com.draroren.librarian.db

/**
 * Equality, hashCode, copy and componentN follow this constructor order across all properties, so
 * inserting or reordering a parameter shifts positional destructuring in callers; the is_ columns
 * are typed Long rather than Boolean, and nullable properties must be checked before use.
 */
data class SelectDownloadedBooks(
    val id: Long, val title: String, val author: String?, val author_id: Long?, val narrator: String?, val series: String?, val series_id: Long?, val series_number: String?, val genres: String, val description: String?, val duration: Long?, val rating: Double?, val published_year: Long?, val cover_url: String, val download_url: String, val file_size: Long?, val local_cover_path: String?, val date_added: String, val is_downloaded: Long, val content_path: String, val created_at: Long, val updated_at: Long, val position_ms: Long, val duration_ms: Long, val is_finished: Long, val playback_speed: Double?, val current_chapter_index: Long?, val chapters_json: String?, val chapters_extracted_at: Long?, val bookmarks_json: String?, val notes_json: String?, val characters_json: String?, val listening_history_json: String?, val last_played_at: Long?, val audio_files_json: String?, val status: String, val api_id: Long?, val is_match_dismissed: Long, val last_scanned_at: Long?, val downloaded_at: Long?, val last_integrity_check_at: Long?, val metadata_dirty: Long, val metadata_dirty_progress: Long, val export_seq: Long, val exported_seq: Long, val user_tags: String, val equalizer_settings_json: String?, val voice_boost: Long, val backend_id: String?, val source_remote_id: String?, val is_queued: Long, val is_wishlisted: Long, val queue_position: Long?, val is_read: Long, val combined_from_dirs_json: String?, val split_from_dir: String?
)
