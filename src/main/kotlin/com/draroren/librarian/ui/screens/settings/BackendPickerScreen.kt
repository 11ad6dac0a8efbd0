/*
 * Renders the settings screen for choosing a backend service to configure. BackendPickerScreen
 * reads settings from the injected SettingsViewModel and shows the alpha toggle above
 * BackendServiceTypeList. The list turns each visible entry of backendServiceOptions into a card.
 * Each card works out its highlight and enabled state from the matching source passed in, the
 * caller's set-up types and the alpha flag. Tapping a card hands its type and matched source to
 * the caller; this screen navigates to the config route keyed by the type's name. Unavailable
 * cards are disabled and stamped, while available alpha types get a ribbon over the icon.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.settings.SwitchRow
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.BuildConfig

import org.koin.compose.koinInject

/**
 * Services offered by the backend picker.
 *
 * Which of them are shown depends on the build type (see isVisibleInBackendPicker).
 */
internal val backendServiceOptions = listOf(
    BackendServiceOption(BackendType.DRAROREN_SERVER, "backend_server_name", "backend_server_tagline", "backend_server_capabilities"),
    BackendServiceOption(BackendType.DRAROREN_LITE, "backend_lite_name", "backend_lite_tagline", "backend_lite_capabilities"),
    BackendServiceOption(BackendType.AUDIOBOOKSHELF, "backend_abs_name", "backend_abs_tagline", "backend_abs_capabilities"),
    BackendServiceOption(BackendType.PLEX, "backend_plex_name", "backend_plex_tagline", "backend_plex_capabilities"),
    BackendServiceOption(BackendType.JELLYFIN, "backend_jellyfin_name", "backend_jellyfin_tagline", "backend_jellyfin_capabilities"),
    BackendServiceOption(BackendType.GOOGLE_DRIVE, "backend_drive_name", "backend_drive_tagline", "backend_drive_capabilities"),
    BackendServiceOption(BackendType.DROPBOX, "backend_dropbox_name", "backend_dropbox_tagline", "backend_dropbox_capabilities"),
    BackendServiceOption(BackendType.LOCAL_FOLDER, "backend_local_folder_name", "backend_local_folder_tagline", "backend_local_folder_capabilities"),
)

@Composable
fun BackendPickerScreen(
    navController: NavController,
    settingsViewModel: SettingsViewModel = koinInject(),
) {
    // collectAsState recomposes on every settings emission, and enableAlphaBackends feeds both the
    // toggle and the list, so flipping the switch immediately changes which cards are enabled.
    val settings by settingsViewModel.settings.collectAsState()

    // The back arrow's navigateUp lambda is remembered per navController, so recompositions hand
    // IconButton the same onClick instance.
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("backend_picker_title")) },
                navigationIcon = {
                    val navigateBack: () -> Unit = remember(navController) { { navController.navigateUp() } }
                    IconButton(onClick = navigateBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The toggle keeps no local state: it writes through updateAlphaBackendsEnabled, and
            // the new value returns through settings on the next emission.
            AlphaBackendsToggle(
                enabled = settings.enableAlphaBackends,
                onEnabledChange = remember(settingsViewModel) {
                    { enabled -> settingsViewModel.updateAlphaBackendsEnabled(enabled) }
                },
            )
            // connectedBackends is empty here and setUpTypes keeps its empty default, so no card
            // is highlighted and every card's enabled state comes from the build check alone. The
            // source argument is always null and ignored; for example, BackendType.PLEX navigates
            // to Screen.BackendConfig.route("PLEX").
            BackendServiceTypeList(
                connectedBackends = emptyList(),
                onServiceSelected = remember(navController) {
                    { type, _ -> navController.navigate(Screen.BackendConfig.route(type.name)) }
                },
                alphaBackendsEnabled = settings.enableAlphaBackends,
            )
        }
    }
}

/**
 * Cards appear in the order of backendServiceOptions. Each one is paired with the first source in
 * connectedBackends whose type matches; a later duplicate of the same type is never shown.
 * isConnectedForDisplay lets a caller override a source's raw connected flag; the default passes
 * it through unchanged.
 */
@Composable
fun BackendServiceTypeList(
    connectedBackends: List<BackendSource>,
    onServiceSelected: (BackendType, BackendSource?) -> Unit,
    modifier: Modifier = Modifier,
    showIntro: Boolean = true,
    alphaBackendsEnabled: Boolean = false,
    isConnectedForDisplay: (BackendSource, Boolean) -> Boolean = { _, isConnected -> isConnected },
    // Types set up without a backend source (the local-folder sync path) that count as connected.
    setUpTypes: Set<BackendType> = emptySet(),
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Callers can pass showIntro = false to place the list under their own heading without the
        // intro text.
        if (showIntro) {
            Text(
                text = stringResource("backend_picker_intro"),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The filter runs on each composition with the current debug flag, so which types appear
        // depends only on isVisibleInBackendPicker for that build.
        backendServiceOptions.filter { isVisibleInBackendPicker(it.type, BuildConfig.isDebug) }.forEach { service ->
            val connectedBackend = connectedBackends.find { it.type == service.type }
            // The keys include connectedBackend, so a new source match rebuilds the click lambda;
            // a stale lambda would report the old source to onServiceSelected.
            val onClick = remember(service, connectedBackend, onServiceSelected) {
                { onServiceSelected(service.type, connectedBackend) }
            }
            BackendTypeItem(service, connectedBackend, alphaBackendsEnabled, isConnectedForDisplay, onClick, service.type in setUpTypes)
        }
    }
}

/**
 * Draws one service card. With a matched source it is highlighted when isConnectedForDisplay
 * returns true. With no source it is highlighted when the type is set up. It is disabled and
 * stamped when neither a source nor the build makes the type available.
 */
@Composable
private fun BackendTypeItem(
    service: BackendServiceOption,
    connectedBackend: BackendSource?,
    alphaBackendsEnabled: Boolean,
    isConnectedForDisplay: (BackendSource, Boolean) -> Boolean,
    onClick: () -> Unit,
    isSetUp: Boolean,
) {
    // State is collected only when a source exists; with no source the card counts as connected
    // only when its type is set up without one.
    val isRawConnected = connectedBackend?.isConnected?.collectAsState()
    // setUpTypes is consulted only when no source matched. With a source whose raw flag is true
    // but whose override returns false, the card is not highlighted, even if its type is in
    // setUpTypes. Before the flow's first collected value, a missing value counts as false.
    val isConnected = connectedBackend?.let { backend ->
        isConnectedForDisplay(backend, isRawConnected?.value ?: false)
    } ?: isSetUp
    // A type with an existing source stays enabled even when the build check would reject it, so a
    // connection made earlier remains reachable.
    val isAvailableInBuild = connectedBackend != null ||
        isAvailableInCurrentBuild(service.type, alphaBackendsEnabled)

    // Connected cards sit on primaryContainer, so the tagline and chevron switch to
    // onPrimaryContainer for contrast; otherwise they use onSurfaceVariant.
    val secondaryTextColor = if (isConnected) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The capabilities line is accented with primary on plain cards and falls back to
    // onPrimaryContainer on highlighted ones.
    val tertiaryTextColor = if (isConnected) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.primary
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        val cardColors = if (isConnected) {
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        } else {
            CardDefaults.cardColors()
        }
        // With enabled false, the Card ignores clicks, so onClick never fires for an unavailable
        // type.
        Card(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            colors = cardColors,
            enabled = isAvailableInBuild,
        ) {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The box stacks the ribbon over the icon at the same 40dp size, so the ribbon's
                // matchParentSize covers exactly the icon.
                Box(
                    modifier = Modifier.size(40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    BackendIcon(service.type, modifier = Modifier.size(40.dp))
                    // Unavailable alpha types get the coming-soon stamp instead of a ribbon, so
                    // the two markers never appear together.
                    if (isAlpha(service.type) && isAvailableInBuild) {
                        AlphaRibbon(modifier = Modifier.matchParentSize())
                    }
                }
                // weight(1f) gives the text column all remaining width, keeping the chevron pinned
                // to the card's end edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(service.nameResKey),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = stringResource(service.taglineResKey),
                        style = MaterialTheme.typography.bodySmall,
                        color = secondaryTextColor,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = stringResource(service.capabilitiesResKey),
                        style = MaterialTheme.typography.labelSmall,
                        color = tertiaryTextColor,
                    )
                }
                // The chevron is decorative, so it has no content description; the card's text is
                // what gets announced.
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    tint = secondaryTextColor,
                )
            }
        }

        // The stamp is a later sibling of the Card in the outer Box, so it draws on top.
        // matchParentSize sizes it to the card without changing the box's measured size.
        if (!isAvailableInBuild) {
            ComingSoonStamp(modifier = Modifier.matchParentSize())
        }
    }
}

/**
 * The switch's state is owned by the caller, which passes the current value and a change handler.
 */
@Composable
fun AlphaBackendsToggle(
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
) {
    // Debug builds don't offer the alpha toggle.
    if (BuildConfig.isDebug) return

    SwitchRow(
        title = stringResource("settings_enable_alpha_backends"),
        subtitle = stringResource("settings_enable_alpha_backends_desc"),
        checked = enabled,
        onCheckedChange = onEnabledChange,
    )
}

/**
 * Overlays a tilted, mostly opaque band across the card it covers, centred in the given bounds.
 */
@Composable
private fun ComingSoonStamp(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // The band is drawn at 90% alpha, so the card underneath stays faintly visible.
        Text(
            text = stringResource("backend_coming_soon"),
            modifier = Modifier
                .fillMaxWidth(1.4f)
                .rotate(-15f)
                .background(
                    color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.9f),
                    shape = MaterialTheme.shapes.medium,
                )
                .padding(vertical = 6.dp),
            color = MaterialTheme.colorScheme.onTertiary,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The preview wraps the screen in MaterialTheme and supplies a fresh NavController, so the back
 * and select handlers have a controller to call.
 */
@Preview(showBackground = true)
@Composable
private fun BackendPickerScreenPreview() {
    MaterialTheme {
        BackendPickerScreen(
            navController = rememberNavController(),
        )
    }
}

/** Corner band marking an alpha backend's icon. */
@Composable
private fun AlphaRibbon(modifier: Modifier = Modifier) {
    // BottomCenter alignment places the band along the bottom edge of the icon box, leaving the
    // upper part of the icon uncovered.
    Box(modifier = modifier, contentAlignment = Alignment.BottomCenter) {
        Text(
            text = stringResource("backend_alpha"),
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.tertiary)
                .padding(vertical = 1.dp),
            color = MaterialTheme.colorScheme.onTertiary,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
        )
    }
}
