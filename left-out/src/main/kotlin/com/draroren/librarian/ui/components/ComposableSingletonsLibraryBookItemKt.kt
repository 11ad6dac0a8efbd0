/*
 * Supplies three ready-made composable lambdas, and each one draws a single LibraryBookItem for a
 * fixed sample book. Each lambda builds its Book inside its own body, so a new Book is made every
 * time the lambda runs. It then passes the book to LibraryBookItem with an empty onClick, so
 * tapping the item does nothing. Every sample has an empty audio streaming URL, tags and asin, and
 * a null mediaItemId and publishedYear. The samples differ only in id, text fields, genres, rank,
 * rating, copyDate, sizeInBytes and indexedAt.
 */
package com.draroren.librarian.ui.components

import androidx.compose.runtime.Composable

internal object ComposableSingletonsLibraryBookItemKt {

  /** Sample book item; remaining book fields use their defaults. */
  @JvmField
  val bookItemContentOne: @Composable () -> Unit = {
    val book =
        com.draroren.librarian.domain.model.Book(
            id = 1,
            title = "Dune",
            author = "Frank Herbert",
            narrator = "Scott Brick",
            audioStreamingUrl = "",
            mediaItemId = null,
            publishedYear = null,
            genres = listOf("Science Fiction"),
            synopsis = "A stunning blend of adventure and mysticism.",
            rank = 75720,
            rating = 4.8f,
            copyDate = 1965,
            tags = "",
            asin = "",
            sizeInBytes = 320000000L,
            indexedAt = "2024-01-15",
        )
    LibraryBookItem(book = book, onClick = {})
  }

  /** Sample book item; remaining book fields use their defaults. */
  @JvmField
  val bookItemContentTwo: @Composable () -> Unit = {
    val book =
        com.draroren.librarian.domain.model.Book(
            id = 2,
            title = "1984",
            author = "George Orwell",
            narrator = "Simon Prebble",
            audioStreamingUrl = "",
            mediaItemId = null,
            publishedYear = null,
            genres = listOf("Dystopian"),
            synopsis = "A dystopian social science fiction novel.",
            rank = 30000,
            rating = 4.6f,
            copyDate = 1949,
            tags = "",
            asin = "",
            sizeInBytes = 150000000L,
            indexedAt = "2024-01-14",
        )
    LibraryBookItem(book = book, onClick = {})
  }

  /** Sample book item; remaining book fields use their defaults. */
  @JvmField
  val bookItemContentThree: @Composable () -> Unit = {
    val book =
        com.draroren.librarian.domain.model.Book(
            id = 3,
            title = "The Hobbit",
            author = "J.R.R. Tolkien",
            narrator = "Rob Inglis",
            audioStreamingUrl = "",
            mediaItemId = null,
            publishedYear = null,
            genres = listOf("Fantasy"),
            synopsis = "A classic fantasy adventure story.",
            rank = 39900,
            rating = 4.7f,
            copyDate = 1937,
            tags = "",
            asin = "",
            sizeInBytes = 200000000L,
            indexedAt = "2024-01-13",
        )
    LibraryBookItem(book = book, onClick = {})
  }
}
