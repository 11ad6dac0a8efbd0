package com.draroren.librarian.player

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.di.appModule
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.screens.player.PlayerScreen
import java.io.File
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

// The player screen draws the built-in skin on the app's own container; its skip button moves a
// book of one WAV file on by ten seconds.
@OptIn(ExperimentalTestApi::class)
class PlayerScreenTest {
    private val realHome = System.getProperty("user.home")
    private val realTmp = System.getProperty("java.io.tmpdir")
    private val home = Files.createTempDirectory("librarian-home").toFile()
    private val root = File(home, "Audiobooks")

    @AfterTest
    fun tearDown() {
        stopKoin()
        System.setProperty("user.home", realHome)
        System.setProperty("java.io.tmpdir", realTmp)
        home.deleteRecursively()
    }

    @Test
    fun theSkinsSkipButtonMovesTheBook() = runComposeUiTest {
        System.setProperty("user.home", home.absolutePath)
        // Built-in skins are unpacked under the temporary folder; no older unpacked or cached copy stands in.
        System.setProperty("java.io.tmpdir", home.absolutePath)
        BuiltInSkins.manifestCache.clear()
        val koin = startKoin { modules(appModule, desktopModule, desktopSharedModule) }.koin
        val bookDir = File(root, "Test Author/Short Book").apply { mkdirs() }
        // Thirty seconds of 8 kHz 16-bit mono silence.
        val format = AudioFormat(8000f, 16, 1, true, false)
        val samples = ByteArray(8000 * 2 * 30)
        AudioSystem.write(AudioInputStream(samples.inputStream(), format, 240_000), AudioFileFormat.Type.WAVE, File(bookDir, "01.wav"))
        runBlocking { koin.get<SettingsManager>().updateContentPath(root.absolutePath) }
        val player = koin.get<AudioPlayer>()

        setContent { PlayerScreen(rememberNavController(), dirPath = bookDir.absolutePath) }

        waitUntil(timeoutMillis = 20_000) { player.playbackInfo.value.book != null }
        waitUntilAtLeastOneExists(hasContentDescription("Skip forward 10"), timeoutMillis = 20_000)
        runOnUiThread { onNodeWithContentDescription("Skip forward 10").performClick() }
        waitUntil(timeoutMillis = 10_000) { player.playbackInfo.value.currentPositionMs == 10_000L }
    }
}
