package com.draroren.librarian.ui.screens.library.components.items

import androidx.compose.runtime.Composable
import com.draroren.librarian.domain.model.BookStatus

@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsLibraryBookGridItemKt {
  internal val `lambda$-937300680`: @Composable () -> Unit =
    @Composable {
      // Position is 5,000,000 ms with no durationMs given, so progress here rests on sampleBook's
      // default duration.
      val book =
        sampleBook(
          id = 1,
          title = "The Way of Kings",
          author = "Brandon Sanderson",
          series = "The Stormlight Archive",
          seriesSequence = "1",
          positionMs = 5_000_000L,
          status = BookStatus.Reading,
        )
      LibraryBookGridItem(
        book = book,
        onBookClick = {},
      )
    }

  internal val `lambda$-1857355286`: @Composable () -> Unit =
    @Composable {
      // This title is long enough to wrap across several lines, and the sample has no series.
      val book =
        sampleBook(
          id = 2,
          title = "Words of Radiance: A Very Long Title That Spans Multiple Lines",
          author = "Brandon Sanderson",
          status = BookStatus.NotStarted,
        )
      LibraryBookGridItem(
        book = book,
        onBookClick = {},
      )
    }

  internal val `lambda$-367868826`: @Composable () -> Unit =
    @Composable {
      // Position equals duration (15,000,000 ms), in line with the Finished status.
      val book =
        sampleBook(
          id = 3,
          title = "Oathbringer",
          author = "Brandon Sanderson",
          series = "The Stormlight Archive",
          seriesSequence = "3",
          durationMs = 15_000_000L,
          positionMs = 15_000_000L,
          status = BookStatus.Finished,
        )
      LibraryBookGridItem(
        book = book,
        onBookClick = {},
      )
    }
}
