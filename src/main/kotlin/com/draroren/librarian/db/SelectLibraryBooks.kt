/*
 * Holds one result row of a library-books query as an immutable value, with one constructor
 * property per selected column in column order. Values only pass through the constructor; the
 * class does no reading, parsing or checking of its own.
 */
package com.draroren.librarian.db

/**
 * The trailing numbers are zero-based column positions from 0 to 55, so the constructor takes 56
 * arguments and the generated componentN functions run one ahead of them: position_ms at position
 * 22 is component23(). Equality, hashCode and copy cover all 56 properties, so two rows that
 * differ only in updated_at are unequal. Flags such as is_downloaded and is_read are typed Long,
 * not Boolean, so callers compare numbers. The columns ending in _json stay as raw nullable text
 * here.
 */
data class SelectLibraryBooks (
      val id: Long,                           // 0
      val title: String,                      // 1
      val author: String?,                    // 2
      val author_id: Long?,                   // 3
      val narrator: String?,                  // 4
      val series: String?,                    // 5
      val series_id: Long?,                   // 6
      val series_number: String?,             // 7
      val genres: String,                     // 8
      val description: String?,               // 9
      val duration: Long?,                    // 10
      val rating: Double?,                    // 11
      val published_year: Long?,              // 12
      val cover_url: String,                  // 13
      val download_url: String,               // 14
      val file_size: Long?,                   // 15
      val local_cover_path: String?,          // 16
      val date_added: String,                 // 17
      val is_downloaded: Long,                // 18
      val content_path: String,               // 19
      val created_at: Long,                   // 20
      val updated_at: Long,                   // 21
      val position_ms: Long,                  // 22
      val duration_ms: Long,                  // 23
      val is_finished: Long,                  // 24
      val playback_speed: Double?,            // 25
      val current_chapter_index: Long?,       // 26
      val chapters_json: String?,             // 27
      val chapters_extracted_at: Long?,       // 28
      val bookmarks_json: String?,            // 29
      val notes_json: String?,                // 30
      val characters_json: String?,           // 31
      val listening_history_json: String?,    // 32
      val last_played_at: Long?,              // 33
      val audio_files_json: String?,          // 34
      val status: String,                     // 35
      val api_id: Long?,                      // 36
      val is_match_dismissed: Long,           // 37
      val last_scanned_at: Long?,             // 38
      val downloaded_at: Long?,               // 39
      val last_integrity_check_at: Long?,     // 40
      val metadata_dirty: Long,               // 41
      val metadata_dirty_progress: Long,      // 42
      val export_seq: Long,                   // 43
      val exported_seq: Long,                 // 44
      val user_tags: String,                  // 45
      val equalizer_settings_json: String?,   // 46
      val voice_boost: Long,                  // 47
      val backend_id: String?,                // 48
      val source_remote_id: String?,          // 49
      val is_queued: Long,                    // 50
      val is_wishlisted: Long,                // 51
      val queue_position: Long?,              // 52
      val is_read: Long,                      // 53
      val combined_from_dirs_json: String?,   // 54
      val split_from_dir: String?,            // 55
)
