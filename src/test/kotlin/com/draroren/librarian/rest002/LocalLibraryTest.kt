package com.draroren.librarian.rest002

import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopRepositoryModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.di.newRepositoryModule
import com.draroren.librarian.di.sharedModule
import com.draroren.librarian.domain.local.LibraryScanner
import com.draroren.librarian.domain.local.LocalLibraryCombiner
import com.draroren.librarian.domain.metadata.AudioMetadata
import com.draroren.librarian.domain.metadata.PlatformAudioExtractor
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.metadata.PlatformMetadataExtractor
import com.draroren.librarian.domain.metadata.SharedMetadataExtractor
import com.draroren.librarian.domain.model.ChapterInfo
import com.draroren.librarian.domain.settings.SettingsManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Stand-in for the JavaFX media engine: every file lasts one minute and has no tags. */
private object MinuteLongAudio : PlatformAudioExtractor, PlatformMetadataExtractor {
    override suspend fun extractMetadata(filePath: String): AudioMetadata? = null
    override suspend fun extractEmbeddedCover(filePath: String): ByteArray? = null
    override suspend fun extractChapters(filePath: String): List<ChapterInfo> = emptyList()
    override suspend fun extractDuration(filePath: String): Long? = 60_000L
    override suspend fun isValidAudioFile(filePath: String): Boolean = true
    override suspend fun extractFromAudioTags(bookPath: String) = SharedMetadataExtractor.ExtractedMetadata()
    override suspend fun extractFromMetadataFiles(bookPath: String) = SharedMetadataExtractor.ExtractedMetadata()
    override suspend fun createLibrarianJson(bookPath: String, metadata: SharedMetadataExtractor.ExtractedMetadata) {}
}

class LocalLibraryTest {
    private fun <T> withLibrary(block: suspend (Koin, File) -> T): T = withTempHome { home ->
        val koin = startKoin {
            modules(
                sharedModule, desktopModule, desktopSharedModule, desktopRepositoryModule, newRepositoryModule,
                module {
                    single<PlatformAudioExtractor> { MinuteLongAudio }
                    single<PlatformMetadataExtractor> { MinuteLongAudio }
                    single { SharedMetadataExtractor() }
                },
            )
        }.koin
        try {
            runBlocking {
                val root = File(home, "Audiobooks").apply { mkdirs() }
                koin.get<SettingsManager>().updateContentPath(root.absolutePath)
                block(koin, root)
            }
        } finally {
            stopKoin()
        }
    }

    private fun book(root: File, path: String, vararg files: String): File =
        File(root, path).apply { mkdirs(); files.forEach { File(this, it).writeBytes(ByteArray(16)) } }

    @Test
    fun theScannerFindsEveryFolderHoldingAudio() = withLibrary { koin, root ->
        book(root, "Frank Herbert/Dune Saga/Dune", "01.mp3", "02.mp3")
        book(root, "Ursula Le Guin/Earthsea", "part1.m4b")
        book(root, "Notes", "readme.txt")
        book(root, ".hidden/Secret", "01.mp3")

        val found = LibraryScanner(koin.get<PlatformFileOperations>()).scan(root.absolutePath)
            .sortedBy { it.relativePath }

        assertEquals(listOf("Frank Herbert/Dune Saga/Dune", "Ursula Le Guin/Earthsea"), found.map { it.relativePath })
        assertEquals("Dune", found[0].title)
        assertEquals("Frank Herbert", found[0].author)
        assertEquals("Dune Saga", found[0].series)
    }

    @Test
    fun combiningAndUncombiningRestoresTheSourceBooks() = withLibrary { koin, root ->
        val combiner = koin.get<LocalLibraryCombiner>()
        val partA = book(root, "Saga Part A", "01.mp3", "02.mp3")
        val partB = book(root, "Saga Part B", "03.mp3")

        val combined = combiner.combine(listOf(partA.absolutePath, partB.absolutePath), "Saga", "Author", null, null).getOrThrow()

        assertEquals(3, combined.audioFiles.size)
        assertEquals(listOf(partA.absolutePath, partB.absolutePath), combined.combinedFromDirs)
        assertTrue(File(partA, LocalLibraryCombiner.COMBINED_MARKER_FILENAME).exists())
        assertTrue(LibraryScanner(koin.get()).scan(root.absolutePath).isEmpty())

        combiner.uncombine(combined).getOrThrow()

        assertFalse(File(partA, LocalLibraryCombiner.COMBINED_MARKER_FILENAME).exists())
        assertTrue(File(root, ".combined").listFiles().orEmpty().isEmpty())
        assertEquals(2, LibraryScanner(koin.get()).scan(root.absolutePath).size)
    }

    @Test
    fun splittingAndUnsplittingReleasesEveryClaimedFile() = withLibrary { koin, root ->
        val combiner = koin.get<LocalLibraryCombiner>()
        val source = book(root, "Omnibus", "01.mp3", "02.mp3", "03.mp3", "04.mp3")

        val parts = combiner.split(
            source.absolutePath,
            listOf(
                LocalLibraryCombiner.SplitGroup("Volume 1", listOf("01.mp3", "02.mp3")),
                LocalLibraryCombiner.SplitGroup("Volume 2", listOf("03.mp3", "04.mp3")),
            ),
        ).getOrThrow()

        assertEquals(listOf(listOf("01.mp3", "02.mp3"), listOf("03.mp3", "04.mp3")), parts.map { p -> p.audioFiles.map { it.name } })
        assertTrue(File(source, ".split-files.json").readText().contains("04.mp3"))

        parts.forEach { combiner.unsplit(it).getOrThrow() }

        assertFalse(File(source, ".split-files.json").exists())
        assertTrue(File(root, ".split").listFiles().orEmpty().isEmpty())
    }
}
