package com.draroren.librarian.audio

/**
 * The desktop build ignores platformContext and always returns the desktop implementation.
 */
fun createChapterPreCacheService(platformContext: Any?): ChapterPreCacheService =
    DesktopChapterPreCacheService()
