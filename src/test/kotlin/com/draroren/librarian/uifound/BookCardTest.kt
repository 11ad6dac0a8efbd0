/*
 * Renders two parts of the browse grid under Compose's test harness, both in inspection mode. The
 * first test gives the book card a Koin scope holding only a download manager that reports nothing
 * in progress, then checks the card's text and its click callback. The second draws the progress
 * cover in border-only mode at half progress and compares one sampled pixel with the theme's
 * background colour.
 */
package com.draroren.librarian.uifound

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.download.DownloadProgress
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.components.BookCard
import com.draroren.librarian.ui.components.ProgressBookCover
import com.draroren.librarian.ui.theme.LibrarianTheme
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.compose.KoinApplication
import org.koin.dsl.module
import kotlin.test.Test
import kotlin.test.assertEquals

// The browse grid's book card shows the book's title and opens the book when clicked.
@OptIn(ExperimentalTestApi::class)
class BookCardTest {
    // Nothing is downloading, so the card draws no download badge.
    private val noDownloads = object : DownloadManager {
        // An empty progress map, so any collector sees no book entries.
        override val downloadProgress = MutableStateFlow(emptyMap<Int, DownloadProgress>())
        // These actions, through clearDownload, succeed without doing anything; neither test
        // triggers them.
        override suspend fun startDownload(book: Book) = Result.success(Unit)
        override suspend fun pauseDownload(bookId: Int) = Result.success(Unit)
        override suspend fun resumeDownload(bookId: Int) = Result.success(Unit)
        override suspend fun reorderDownload(bookId: Int, moveUp: Boolean) = Result.success(Unit)
        override suspend fun cancelDownload(bookId: Int) = Result.success(Unit)
        override suspend fun clearDownload(bookId: Int) = Result.success(Unit)
        // The lookups agree with the empty map: no progress, nothing downloading and no active
        // list.
        override fun getDownloadProgress(bookId: Int): DownloadProgress? = null
        override fun isDownloading(bookId: Int) = false
        override fun getActiveDownloads() = emptyList<DownloadProgress>()
    }

    @Test
    fun showsTitleAndAnswersClick() = runComposeUiTest {
        // Collects the ids that reach the click callback.
        val opened = mutableListOf<Int>()
        setContent {
            // The download manager is the only binding in this scope.
            KoinApplication(application = { modules(module { single<DownloadManager> { noDownloads } }) }) {
                // The cover reads no settings or cover resolver in inspection mode and draws its placeholder.
                CompositionLocalProvider(LocalInspectionMode provides true) {
                    BookCard(book = Book(id = 7, title = "The Martian", author = "Andy Weir"), onClick = { opened += 7 })
                }
            }
        }
        onNodeWithText("The Martian").assertExists()
        // Clicks the author text rather than the title, so the click must reach the card's own
        // click handler.
        onNodeWithText("Andy Weir").performClick()
        // Exactly one click, carrying id 7.
        assertEquals(listOf(7), opened)
    }

    // In border-only mode the cover past the progress point is hidden in the theme's background colour.
    @Test
    fun borderOnlyOverlayHidesUnreadPartInBackgroundColour() = runComposeUiTest {
        // Written during composition, because the theme's colour scheme can only be read inside
        // LibrarianTheme.
        var background = Color.Unspecified
        setContent {
            LibrarianTheme {
                background = MaterialTheme.colorScheme.background
                CompositionLocalProvider(LocalInspectionMode provides true) {
                    // Half progress on a 100 dp square.
                    ProgressBookCover(
                        localCoverPath = null,
                        title = "The Martian",
                        progress = 0.5f,
                        modifier = Modifier.size(100.dp),
                        showProgressOverlay = true,
                        borderOnly = true,
                    )
                }
            }
        }
        val pixels = onRoot().captureToImage().toPixelMap()
        // Samples the point at 9/10 of the width and 1/10 of the height; on a 200-pixel capture
        // that is (180, 20). The test expects this top-right point to lie in the part past the 0.5
        // progress mark.
        assertEquals(background.toArgb(), pixels[pixels.width * 9 / 10, pixels.height / 10].toArgb())
    }
}
