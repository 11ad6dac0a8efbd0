/*
 * Shows a screen where the API base URL is entered, optionally tested, and saved through
 * SettingsManager. The URL shown comes from the settings StateFlow and seeds a set of remembered
 * MutableState holders: input, error flag, overlay flag, edited flag and test status. The text
 * field, the test button and the save helper all read and write these holders. During first run
 * (isFtue) the field starts locked behind a tilted "no change" overlay, the save and reset buttons
 * are hidden, and saving does not navigate back. Saving and testing run in the composition's
 * coroutine scope, so leaving composition cancels them.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.Config
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Builds the whole screen from injected dependencies and local state. It does not use
 * onNavigateNext.
 */
@Composable
fun ApiSelectionScreen(
    onNavigateBack: () -> Unit,
    onNavigateNext: (() -> Unit)? = null,
    isFtue: Boolean = false
) {
    // These three dependencies are resolved from the Koin container on each composition.
    val settingsManager: SettingsManager = koinInject()
    val config: Config = koinInject()
    val bookApi: BookApi = koinInject()
    val scope = rememberCoroutineScope()
    // collectAsState without an initial value works only on a StateFlow, so the first frame
    // already has real settings, and each later emission recomposes the screen.
    val settings by settingsManager.settings.collectAsState()

    // A blank stored URL means none has been saved here, so the URL in use is shown instead: the
    // connected server's, else the configured default.
    val currentUrl = settings.apiUrl.ifBlank { ApiBaseUrl.get() }
    val urlInput = remember(currentUrl) { mutableStateOf(currentUrl) }
    val isError = remember { mutableStateOf(false) }
    // Only the first-run flow starts with the field locked behind the overlay. Elsewhere the field
    // is editable at once.
    val showNoChangeOverlay = remember { mutableStateOf(isFtue) }
    // Stays false until the first keystroke or overlay tap, which keeps the test button hidden
    // until the user has touched the URL.
    val hasBeenEdited = remember { mutableStateOf(false) }
    // Reset to UNTESTED whenever the URL or the lock changes, so a result never belongs to an
    // older URL.
    val testStatus = remember { mutableStateOf(TestServerStatus.UNTESTED) }

    // Extracted save logic to be reused
    fun saveUrl() = saveUrl(scope, urlInput, isError, settingsManager, isFtue, onNavigateBack)

    val onboardingText = stringResource("api_onboarding_text")

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = {
                    Text(
                        text = if (isFtue) stringResource("api_server_config_title") else stringResource("api_settings_title"),
                    )
                },
                navigationIcon = {
                    if (!isFtue) {
                        // The back button is shown only outside the first-run flow.
                        IconButton(onClick = onNavigateBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    }
                }
            )
        },
        content = { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = if (isFtue) onboardingText else stringResource("api_enter_url"),
                    style = MaterialTheme.typography.bodyLarge,
                )

                // The message is resolved here, in the composable body, and then captured by the
                // supportingText lambda below.
                val urlEmptyError = stringResource("api_url_empty_error")
                // Wrap the text field so overlay can draw outside its bounds
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .graphicsLayer { clip = false },
                    contentAlignment = Alignment.TopStart
                ) {
                    // Disabled while the overlay is up, so the URL cannot be typed over until the
                    // overlay is tapped away.
                    OutlinedTextField(
                        value = urlInput.value,
                        onValueChange = { 
                            urlInput.value = it
                            isError.value = false
                            if (!hasBeenEdited.value) hasBeenEdited.value = true
                            testStatus.value = TestServerStatus.UNTESTED
                        },
                        label = { Text(stringResource("api_base_url_label")) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !showNoChangeOverlay.value,
                        supportingText = if (isError.value) {
                            { Text(urlEmptyError) }
                        } else null,
                        isError = isError.value,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Uri,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                saveUrl()
                            }
                        ),
                        singleLine = true
                    )

                    // matchParentSize makes the overlay cover exactly the field's box, so a tap
                    // anywhere on the field hits it. The tap unlocks the field, reveals the test
                    // button and clears any test result.
                    if (showNoChangeOverlay.value) {
                        NoChangeNeededOverlay(
                            modifier = Modifier
                                .matchParentSize()
                                .graphicsLayer { clip = false }
                                .clickable { showNoChangeOverlay.value = false; hasBeenEdited.value = true; testStatus.value = TestServerStatus.UNTESTED }
                        )
                    }
                }
                
                // In first run this appears only after the overlay is dismissed. Elsewhere it
                // appears after the first edit.
                if (hasBeenEdited.value) {
                    TestServerButton(
                        testStatus = testStatus.value,
                        onTest = {
                            testStatus.value = TestServerStatus.TESTING
                            scope.launch {
                                // Status is set to TESTING before launch, which disables the
                                // button so a second test cannot start while this one runs. The
                                // routine receives bookApi, testStatus and every argument saveUrl
                                // takes; any value it returns is discarded here.
                                runServerUrlTest(
                                    bookApi,
                                    urlInput,
                                    testStatus,
                                    scope,
                                    isError,
                                    settingsManager,
                                    isFtue,
                                    onNavigateBack,
                                )
                            }
                        },
                    )
                }

                // Save and reset buttons only appear outside the first-run flow
                if (!isFtue) {
                    // Goes through the same blank check as the IME Done action, so an empty field
                    // only shows the error and saves nothing.
                    Button(
                        onClick = { saveUrl() },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource("api_save"))
                    }

                    // Writes the configured default into the field first, because saveUrl reads
                    // urlInput rather than taking a URL. If that default were blank, the error
                    // flag would be raised instead of saving.
                    Button(
                        onClick = {
                            urlInput.value = config.apiBaseUrl
                            saveUrl()
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource("api_reset_default"))
                    }
                }
            }
        }
    )
}
/**
 * Shows one OutlinedButton whose colours and contents follow the four test states; onTest is the
 * only action it triggers.
 */
@Composable
private fun TestServerButton(
    testStatus: TestServerStatus,
    onTest: () -> Unit
) {
    // Disabled only during TESTING, so a finished or failed test can be run again at once.
    OutlinedButton(
        onClick = onTest,
        modifier = Modifier.fillMaxWidth(),
        enabled = testStatus != TestServerStatus.TESTING,
        colors = when (testStatus) {
            TestServerStatus.SUCCESS -> ButtonDefaults.outlinedButtonColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer
            )
            // Only the container colour changes here. The failure text therefore sets its own
            // error colour below instead of relying on contentColor.
            TestServerStatus.FAILURE -> ButtonDefaults.outlinedButtonColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
            )
            else -> ButtonDefaults.outlinedButtonColors()
        }
    ) {
        when (testStatus) {
            TestServerStatus.SUCCESS -> {
                Icon(Icons.Default.Check, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(stringResource("api_verified"))
            }
            TestServerStatus.FAILURE -> {
                Text(stringResource("api_connection_failed"), color = MaterialTheme.colorScheme.error)
            }
            TestServerStatus.UNTESTED -> {
                Icon(Icons.Default.QuestionMark, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(stringResource("api_test_server"))
            }
            TestServerStatus.TESTING -> {
                CircularProgressIndicator(
                    modifier = Modifier.padding(end = 8.dp),
                    strokeWidth = 2.dp
                )
                Text(stringResource("api_testing"))
            }
        }
    }
}

/**
 * Draws a tilted label over the URL field to show that no change is needed, relying on the
 * caller's box and modifiers not clipping it.
 */
@Composable
private fun NoChangeNeededOverlay(modifier: Modifier = Modifier) {
    // The outer box takes the caller's modifier, which sizes it to the field, and centres the bar
    // within it.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Wider bar that frames the text and can overflow both edges
        Box(
            modifier  = Modifier
                .fillMaxWidth(1.4f)
                .rotate(-15f)
                .background(
                    color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.9f),
                    shape = MaterialTheme.shapes.medium
                )
                .padding(vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource("api_no_change"),
                color = MaterialTheme.colorScheme.onTertiary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/**
 * Stores the trimmed URL and, outside the first-run flow, goes back. A blank URL only flags the
 * error.
 */
internal fun saveUrl(
    scope: CoroutineScope,
    urlInput: MutableState<String>,
    isError: MutableState<Boolean>,
    settingsManager: SettingsManager,
    isFtue: Boolean,
    onNavigateBack: () -> Unit,
) {
    // The blank check runs on the raw input, so whitespace-only text such as "   " is rejected
    // here rather than being trimmed to an empty URL and saved.
    if (urlInput.value.isBlank()) {
        isError.value = true
        return
    }

    scope.launch {
        val trimmedUrl = urlInput.value.trim()
        settingsManager.updateApiUrl(trimmedUrl)
        if (!isFtue) {
            onNavigateBack()
        }
    }
}
