/*
 * Checks the strings.properties resource against the Kotlin sources and against one screen. The
 * first test scans every .kt file under src/main/kotlin with regular expressions to gather the
 * lowercase keys used in lookups, search entries and label enums. It adds each UserErrorKind's
 * message key and reports the keys missing from the file. The second test types a wrong password
 * against a StandIn started from draroren_server.py and waits for the file's invalid-credentials
 * text. Both tests read files by paths relative to the working directory.
 */
package com.draroren.librarian.strings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.di.appModule
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.util.withTempHome
import com.draroren.librarian.stubs.StandIn
import com.draroren.librarian.ui.screens.settings.DraroRenServerConfigScreen
import com.draroren.librarian.util.UserErrorKind
import com.draroren.librarian.util.UserErrorMessageInstaller
import com.draroren.librarian.util.messageKey
import java.io.File
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

// The real strings file: every key the sources ask for, and the sign-in error text it gives.
@OptIn(ExperimentalTestApi::class)
class StringsTest {
    /**
     * Loaded once per instance through a UTF-8 reader, rather than the ISO-8859-1 that
     * Properties.load assumes for a raw stream.
     */
    private val strings = Properties().apply {
        File("src/main/resources/strings.properties").reader(Charsets.UTF_8).use { load(it) }
    }

    @Test
    fun everyKeyTheCodeAsksForIsInTheStringsFile() {
        // A quoted literal counts as a key only if it starts with a lowercase letter and holds
        // only lowercase letters, digits and underscores. For example, "error_x" matches but
        // "Error" does not.
        val literal = Regex("\"([a-z][a-z0-9_]*)\"")
        val keys = sortedSetOf<String>()
        File("src/main/kotlin").walk().filter { it.extension == "kt" }.map { it.readText() }.forEach { text ->
            // Literals inside a lookup's parentheses, e.g. stringResource(if (read) "a" else "b").
            Regex("""(?<![.\w])(stringResource|getString|SectionLabel|BackendServiceOption)\(""").findAll(text).forEach { call ->
                var end = call.range.last + 1
                var depth = 1
                // Walks forward from just past the opening parenthesis, adding one per ( and
                // subtracting one per ). It stops after the call's own closing parenthesis, so
                // nested calls stay inside the span.
                while (depth > 0) depth += when (text[end++]) { '(' -> 1; ')' -> -1; else -> 0 }
                // The span starts at the call's opening parenthesis, so every literal in the
                // arguments, including both branches of an if, is collected.
                literal.findAll(text.substring(call.range.last, end)).mapTo(keys) { it.groupValues[1] }
            }
            // The settings search index, label rows and sort orders that hold keys.
            Regex("""(?:[eE]ntryId = |Triple\(|flag\()"([a-z][a-z0-9_]*)"""").findAll(text).mapTo(keys) { it.groupValues[1] }
            // In files that mention labelKey, each literal passed to an upper-case name, such as
            // NAME("key"), is also taken as a key.
            if ("labelKey" in text) Regex("""[A-Z_]+\("([a-z][a-z0-9_]*)"""").findAll(text).mapTo(keys) { it.groupValues[1] }
        }
        // Error kinds map to keys through messageKey at run time, which the text scan cannot see.
        keys += UserErrorKind.entries.map { it.messageKey() }
        // Comparing with an empty list makes a failure print the missing keys, in the sorted set's
        // order.
        assertEquals(emptyList(), keys.filterNot(strings::containsKey))
    }

    @Test
    fun aWrongPasswordOnTheServerConnectScreenSaysSo() = withTempHome { home ->
        StandIn("draroren_server.py", "--samples", File(home, "samples").path).use { server ->
            runComposeUiTest {
                // As main() does: the container, then the installer of the error texts.
                startKoin { modules(appModule, desktopModule, desktopSharedModule) }.koin.get<UserErrorMessageInstaller>()
                // stopKoin sits in finally, so the container is stopped even when the wait below
                // times out.
                try {
                    setContent { DraroRenServerConfigScreen(rememberNavController()) }
                    onNodeWithText("Server URL").performTextReplacement(server.url)
                    onNodeWithText("Username").performClick()
                    // After the click two nodes match Username, and the text goes into the second
                    // one.
                    onAllNodesWithText("Username")[1].performTextReplacement("demo")
                    onNodeWithText("Password").performTextReplacement("wrong")
                    onNodeWithText("Sign in and connect").performScrollTo().performClick()
                    // The expected message is read from the same strings file, so the check
                    // follows whatever wording the file holds.
                    waitUntilAtLeastOneExists(hasText(strings.getProperty("error_invalid_credentials_message")), 15_000)
                } finally {
                    stopKoin()
                }
            }
        }
    }
}
