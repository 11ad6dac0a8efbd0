/*
 * Checks the local library end to end: which folders the scanner takes as books, how a sync
 * imports them, how a metadata refresh rebuilds them from their folders, and how combining and
 * splitting hide source folders and later restore them. Every test runs inside withLibrary. That
 * helper starts a fresh Koin container and points the content path at an "Audiobooks" folder under
 * a temporary home. It then runs the test body and stops the container. Books are folders of
 * generated WAV data, so the chapter and duration numbers can be worked out exactly.
 */
package com.draroren.librarian.library

import com.draroren.librarian.desktop.writeWav
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopRepositoryModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.di.newRepositoryModule
import com.draroren.librarian.di.sharedModule
import com.draroren.librarian.domain.local.LibraryScanner
import com.draroren.librarian.domain.local.LocalLibraryCombiner
import com.draroren.librarian.domain.metadata.MetadataService
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.withTempHome
import java.io.File
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LocalLibraryTest {
    /**
     * Koin's global context allows only one started container. stopKoin sits in finally so a
     * failing test does not make the next startKoin throw.
     */
    private fun <T> withLibrary(block: suspend (Koin, File) -> T): T = withTempHome { home ->
        val koin = startKoin {
            modules(sharedModule, desktopModule, desktopSharedModule, desktopRepositoryModule, newRepositoryModule)
        }.koin
        try {
            runBlocking {
                val root = File(home, "Audiobooks").apply { mkdirs() }
                // The content path is set before the block runs. The tests then look books up by
                // paths relative to this root, such as "Ann Author/Three Parts".
                koin.get<SettingsManager>().updateContentPath(root.absolutePath)
                block(koin, root)
            }
        } finally {
            stopKoin()
        }
    }

    /**
     * Each named file gets 1000 ms of WAV data whatever its extension. Only the name decides
     * whether the scanner counts it as audio.
     */
    private fun book(root: File, path: String, vararg files: String): File =
        File(root, path).apply { mkdirs(); files.forEach { writeWav(File(this, it), 1000) } }

    @Test
    fun theScannerFindsEveryFolderHoldingAudio() = withLibrary { koin, root ->
        book(root, "Frank Herbert/Dune Saga/Dune", "01.wav", "02.wav")
        // The data is WAV, but the .m4b name is enough for this folder to be listed.
        book(root, "Ursula Le Guin/Earthsea", "part1.m4b")
        // A folder whose only file is .txt is not a book.
        book(root, "Notes", "readme.txt")
        // The folder sits under a dot-named directory, so it is expected to be left out even
        // though it holds a .wav.
        book(root, ".hidden/Secret", "01.wav")

        val found = LibraryScanner(koin.get<PlatformFileOperations>()).scan(root.absolutePath)
            .sortedBy { it.relativePath }

        // Sorting by relativePath makes the order fixed for the list comparison.
        assertEquals(listOf("Frank Herbert/Dune Saga/Dune", "Ursula Le Guin/Earthsea"), found.map { it.relativePath })
        // Three folder levels map to author, series and title, in that order.
        assertEquals("Dune", found[0].title)
        assertEquals("Frank Herbert", found[0].author)
        assertEquals("Dune Saga", found[0].series)
    }

    @Test
    fun aFolderStillDownloadingIsNotImported() = withLibrary { koin, root ->
        val dir = book(root, "Ada Marlow/Harbour Tales", "01.wav")
        // The download manager streams the next chapter into a ".part" file.
        File(dir, "02.wav.part").writeBytes(ByteArray(64))

        // Expecting an empty list means the whole folder is held back while any .part file is in
        // it, even though 01.wav is complete.
        assertEquals(emptyList(), koin.get<BookRepository>().syncLibrary().getOrThrow())
    }

    @Test
    fun theLibraryScanMeasuresEveryFileOfAWavBook() = withLibrary { koin, root ->
        val dir = File(root, "Ann Author/Three Parts").apply { mkdirs() }
        // This writes 01.wav, 02.wav and 03.wav of 1000, 1500 and 2000 ms.
        listOf(1000, 1500, 2000).forEachIndexed { i, ms -> writeWav(File(dir, "0${i + 1}.wav"), ms) }
        val repo = koin.get<BookRepository>()

        repo.syncLibrary().getOrThrow()
        val scanned = repo.getBookByPath("Ann Author/Three Parts").getOrThrow()!!
        // A second pass reads back the librarian.json the first one wrote.
        val book = repo.refreshMetadata(scanned.id, scanned.contentPath!!).getOrThrow()

        assertEquals(listOf(1000L, 1500L, 2000L), book.audioFiles.map { it.durationMs })
        // Chapter starts are running sums of the earlier durations: 0, then 0+1000=1000, then
        // 1000+1500=2500.
        assertEquals(listOf(0L, 1000L, 2500L), book.chapters.map { it.startTimeMs })
        // The total is 1000+1500+2000=4500.
        assertEquals(4500L, book.durationMs)
        // WAV files give no description.
        assertNull(book.description)
    }

    @Test
    fun aChangedFileOrderIsKeptWhenThePlayerOpensTheBookAndWhenTheLibraryIsRefreshed() = withLibrary { koin, root ->
        book(root, "Ann Author/Three Parts", "01.wav", "02.wav", "03.wav")
        val repo = koin.get<BookRepository>()
        repo.syncLibrary().getOrThrow()
        val scanned = repo.getBookByPath("Ann Author/Three Parts").getOrThrow()!!
        // As the details screen saves a reorder.
        koin.get<MetadataService>().updateAudioFileOrder(scanned.contentPath!!, scanned.audioFiles.reversed()).getOrThrow()

        // Passing null as the third argument opens the book the way the player does, with no book
        // handed in. Both this path and the refresh below must follow the saved order.
        val opened = repo.scanAndImportBook(scanned.id, scanned.contentPath!!, null).getOrThrow()
        val refreshed = repo.refreshMetadata(scanned.id, scanned.contentPath!!).getOrThrow()

        listOf(opened, refreshed).forEach { assertEquals(listOf("03.wav", "02.wav", "01.wav"), it.audioFiles.map { f -> f.name }) }
    }

    @Test
    fun aDownloadedThirdPartyBookKeepsItsSourceWhenTheLibraryIsReadBackFromItsFolder() = withLibrary { koin, root ->
        val dir = book(root, "Ada Marlow/The Quiet Harbour_7", "01.wav")
        val repo = koin.get<BookRepository>()
        // As the download manager imports a book added from Audiobookshelf; then its row is gone, its folder stays.
        val added = Book(id = 7, title = "The Quiet Harbour", backendId = "abs-1", sourceRemoteId = "li_7", isDownloaded = true, contentPath = dir.path)
        // The folder name carries the book id after "_", and the imported book brings backendId
        // and sourceRemoteId.
        repo.scanAndImportBook(7, dir.path, added).getOrThrow()
        // Only the database row is removed here; the folder and what was written into it stay.
        repo.deleteBook(7).getOrThrow()

        // The sync rebuilds the row from the folder alone, so the source fields must come from
        // there.
        repo.syncLibrary().getOrThrow()

        val restored = repo.getBookByPath("Ada Marlow/The Quiet Harbour_7").getOrThrow()!!
        assertEquals("abs-1" to "li_7", restored.backendId to restored.sourceRemoteId)
    }

    @Test
    fun combiningAndUncombiningRestoresTheSourceBooks() = withLibrary { koin, root ->
        val combiner = koin.get<LocalLibraryCombiner>()
        val repo = koin.get<BookRepository>()
        val partA = book(root, "Saga Part A", "01.wav", "02.wav")
        val partB = book(root, "Saga Part B", "03.wav")
        // The parts must be in the library before their tags can be saved.
        repo.syncLibrary().getOrThrow()
        // As the library's Tags dialog saves them.
        repo.updateBookLocally(repo.getBookByPath("Saga Part A").getOrThrow()!!.copy(userTags = listOf("travel", "classic"))).getOrThrow()

        // combine takes absolute folder paths, in the order the audio is wanted.
        val combined = combiner.combine(listOf(partA.absolutePath, partB.absolutePath), "Saga", "Author", null, null).getOrThrow()

        // Part A's two files plus part B's one file.
        assertEquals(3, combined.audioFiles.size)
        assertEquals(listOf(partA.absolutePath, partB.absolutePath), combined.combinedFromDirs)
        // The marker file left in a source folder is what hides it from the scanner afterwards.
        assertTrue(File(partA, LocalLibraryCombiner.COMBINED_MARKER_FILENAME).exists())
        // Both parts carry markers and the combined book is not found by scanning either, so the
        // scan finds nothing.
        assertTrue(LibraryScanner(koin.get()).scan(root.absolutePath).isEmpty())

        combiner.uncombine(combined).getOrThrow()

        assertFalse(File(partA, LocalLibraryCombiner.COMBINED_MARKER_FILENAME).exists())
        // The combined book's folder under root/.combined must be gone after uncombining.
        assertTrue(File(root, ".combined").listFiles().orEmpty().isEmpty())
        assertEquals(2, LibraryScanner(koin.get()).scan(root.absolutePath).size)
        // Tags saved on a source book before combining come back with it.
        assertEquals(listOf("travel", "classic"), repo.getBookByPath("Saga Part A").getOrThrow()!!.userTags)
        // Part B had no tags, so it must not pick up part A's.
        assertEquals(emptyList(), repo.getBookByPath("Saga Part B").getOrThrow()!!.userTags)
    }

    @Test
    fun splittingAndUnsplittingKeepsTheAuthorAndReleasesEveryClaimedFile() = withLibrary { koin, root ->
        val combiner = koin.get<LocalLibraryCombiner>()
        val repo = koin.get<BookRepository>()
        // Four files, to be split into two volumes of two files each.
        val source = book(root, "Ann Author/Omnibus", "01.wav", "02.wav", "03.wav", "04.wav")
        repo.syncLibrary().getOrThrow()

        // The split screen hands over the library book's content path.
        val parts = combiner.split(
            "Ann Author/Omnibus",
            listOf(
                LocalLibraryCombiner.SplitGroup("Volume 1", listOf("01.wav", "02.wav")),
                LocalLibraryCombiner.SplitGroup("Volume 2", listOf("03.wav", "04.wav")),
            ),
        ).getOrThrow()

        // Each part holds only the files named in its group, in the group's order.
        assertEquals(listOf(listOf("01.wav", "02.wav"), listOf("03.wav", "04.wav")), parts.map { p -> p.audioFiles.map { it.name } })
        // The parts take the source's author without it being passed to split.
        assertEquals(listOf("Ann Author", "Ann Author"), parts.map { it.author })
        // The source folder records every claimed file in .split-files.json. That record is what
        // the scanner and unsplit use.
        assertTrue(File(source, ".split-files.json").readText().contains("04.wav"))
        // The source book leaves the library while it is split.
        assertNull(repo.getBookByPath("Ann Author/Omnibus").getOrThrow())
        assertTrue(LibraryScanner(koin.get()).scan(root.absolutePath).isEmpty())

        // The source comes back only after every part is unsplit, as the asserts below show.
        parts.forEach { combiner.unsplit(it).getOrThrow() }

        assertFalse(File(source, ".split-files.json").exists())
        assertTrue(File(root, ".split").listFiles().orEmpty().isEmpty())
        // All four files are free again and the source is listed with all of them.
        assertEquals(4, repo.getBookByPath("Ann Author/Omnibus").getOrThrow()!!.audioFiles.size)
    }

    @Test
    fun splitAndCombinedBooksSurviveALibraryRefresh() = withLibrary { koin, root ->
        val combiner = koin.get<LocalLibraryCombiner>()
        val repo = koin.get<BookRepository>()
        book(root, "Omnibus", "01.wav", "02.wav")
        val combined = combiner.combine(
            listOf(book(root, "Part A", "a.wav").absolutePath, book(root, "Part B", "b.wav").absolutePath), "Saga", null, null, null,
        ).getOrThrow()
        // split takes the path relative to root, unlike combine's absolute paths. Only one group
        // is given, so single() fails if split returns more than one part.
        val part = combiner.split("Omnibus", listOf(LocalLibraryCombiner.SplitGroup("Volume 1", listOf("01.wav")))).getOrThrow().single()

        // The library refresh regenerates each changed book's metadata from its folder.
        listOf(part, combined).forEach { b ->
            val refreshed = repo.refreshMetadata(b.id, b.contentPath!!).getOrThrow()
            // A refresh rebuilds the file list from the folder and must not widen a split part to
            // its whole source.
            assertEquals(b.audioFiles.map { it.name }, refreshed.audioFiles.map { it.name })
            // The links back to the source folders must survive the rebuild too.
            assertEquals(b.splitFromDir to b.combinedFromDirs, refreshed.splitFromDir to refreshed.combinedFromDirs)
        }
    }
}
