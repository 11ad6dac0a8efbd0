package com.draroren.librarian.ui.screens.library.components.items

import androidx.compose.runtime.Composable
import com.draroren.librarian.domain.model.BookStatus

@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsLibraryBookListItemKt {
  internal val `lambda$2142416830`: @Composable () -> Unit =
    @Composable {
      // 50,000,000 of 144,540,000 ms is about 34.6% listened.
      val book =
        sampleBook(
          id = 1,
          title = "The Way of Kings",
          author = "Brandon Sanderson",
          series = "The Stormlight Archive",
          positionMs = 50_000_000L,
          durationMs = 144_540_000L,
          status = BookStatus.Reading,
        )
      LibraryBookListItemContent(
        book = book,
      )
    }

  internal val `lambda$918329955`: @Composable () -> Unit =
    @Composable {
      // A Reading book at position 0 is the lower edge of progress while still in progress.
      val book =
        sampleBook(
          id = 4,
          title = "Rhythm of War",
          author = "Brandon Sanderson",
          positionMs = 0L,
          durationMs = 167_400_000L,
          status = BookStatus.Reading,
        )
      LibraryBookListItemContent(
        book = book,
      )
    }

  internal val `lambda$-1924189217`: @Composable () -> Unit =
    @Composable {
      // durationMs is 0, and the length is given only as durationSeconds: 144540 s is 144,540,000
      // ms, the same length as the first sample.
      val book =
        sampleBook(
          id = 2,
          title = "Words of Radiance",
          author = "Brandon Sanderson",
          durationMs = 0L,
          durationSeconds = 144540,
          status = BookStatus.NotStarted,
        )
      LibraryBookListItemContent(
        book = book,
      )
    }

  internal val `lambda$1471811647`: @Composable () -> Unit =
    @Composable {
      // Position equals duration at 167,400,000 ms (46.5 h), the upper edge of progress.
      val book =
        sampleBook(
          id = 3,
          title = "Oathbringer",
          author = "Brandon Sanderson",
          series = "The Stormlight Archive",
          positionMs = 167_400_000L,
          durationMs = 167_400_000L,
          status = BookStatus.Finished,
        )
      LibraryBookListItemContent(
        book = book,
      )
    }
}
