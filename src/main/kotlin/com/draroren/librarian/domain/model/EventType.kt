/*
 * Serializable set of event kinds covering playback, sessions, book progress, bookmarks, audio
 * settings, chapters, downloads, app opening and appearance.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes each constant by its name, so renaming one breaks values that were
 * already stored.
 */
@Serializable
enum class EventType {
    PLAY_START,
    PLAY_RESUME,
    PLAY_PAUSE,
    PLAY_STOP,
    SEEK,
    SESSION_START,
    SESSION_END,
    BOOK_START,
    BOOK_FINISH,
    BOOK_MARK_COMPLETE,
    BOOK_UNMARK_COMPLETE,
    BOOKMARK_CREATE,
    BOOKMARK_DELETE,
    SPEED_CHANGE,
    EQ_CHANGED,
    VOICE_BOOST_CHANGED,
    DEFAULT_SETTINGS_CHANGED,
    CHAPTER_CHANGE,
    DOWNLOAD_START,
    DOWNLOAD_COMPLETE,
    APP_OPEN,
    BOOK_LOAD,
    SKIN_CHANGE,
    THEME_CHANGE,
}
