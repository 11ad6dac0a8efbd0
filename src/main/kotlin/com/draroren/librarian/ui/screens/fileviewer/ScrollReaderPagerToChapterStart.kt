/*
 * Jumps, without animation, to the page where a chapter starts.
 */
package com.draroren.librarian.ui.screens.fileviewer

import androidx.compose.foundation.pager.PagerState
import com.draroren.librarian.fileviewer.EbookChapter

internal suspend fun scrollReaderPagerToChapterStart(
    pagerState: PagerState,
    chapter: EbookChapter,
    pageCount: Int
) {
    // The chapter index is clamped to valid pages, so index 12 with 10 pages gives 9.
    val target = chapter.pageIndex.coerceIn(0, pageCount - 1)
    pagerState.scrollToPage(target)
}
