/*
 * Composes the native skin editor around SkinEditorViewModel. A one-time effect sets the
 * orientation and starts the session. After that, the view model's state flow drives the top bar,
 * the mode chips, the canvas, the element toolbar, the properties panel and the name/background
 * row. Buttons call view model methods directly, and edits go through its undo history.
 * Screen-level remembered states (export options, capture layer, preview request, submission
 * progress and message) are shared between the Share action, the gallery submission dialog and the
 * helpers launched in the screen's coroutine scope. View model errors and export messages both
 * surface through one snackbar host, while each dialog after the scaffold is gated by its own flag
 * or state.
 */
package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.data.remote.GalleryApi
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.filepicker.createFilePicker
import com.draroren.librarian.ui.screens.player.BackgroundEditorFields
import com.draroren.librarian.ui.screens.player.importBackgroundImage
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Element types the editor can add, in toolbar order. */
private val NewElementTypes = listOf("text", "button", "cover-image", "progress-bar", "rectangle", "container")

/**
 * The native skin editor: starts a starter, fork or edit session in [viewModel] and shows the live
 * canvas with its tools, JSON view, export and gallery submission.
 */
@Composable
fun SkinEditorScreen(
    navController: NavController,
    editSkinId: String?,
    source: String,
    forkSourceId: String?,
    isLandscape: Boolean,
    viewModel: SkinEditorViewModel,
) {
    // Runs once when the screen enters composition. The orientation is set before start so the
    // loaded layout appears in the right mode from the first frame. start ignores every call after
    // the first, so re-running this effect cannot reload the skin.
    LaunchedEffect(Unit) {
        viewModel.setPortrait(!isLandscape)
        viewModel.start(editSkinId, source, forkSourceId)
    }
    // The holder, not only its value, is handed to the suspend helpers below, so they read the
    // state as it is after they resume. state is only this composition's snapshot.
    val stateHolder = viewModel.state.collectAsState()
    val state = stateHolder.value
    val settingsManager = koinInject<SettingsManager>()
    val galleryApi = koinInject<GalleryApi>()
    // Collected here so the export and submission helpers can read the current settings when they
    // run.
    val settings = settingsManager.settings.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // These flags are shared by the Share action and the submission dialog's checkboxes. Ticking a
    // box in the dialog therefore also changes what a later Share export includes.
    val includeExportBackground = remember { mutableStateOf(false) }
    val includeExportFonts = remember { mutableStateOf(false) }
    // Holds a local export or import message until its snackbar has been shown. The effect below
    // resets it to null afterwards.
    val exportMessage = remember { mutableStateOf<String?>(null) }
    // Filled by the canvas through onCaptureLayerReady and handed to the gallery submission
    // helper.
    val canvasCaptureLayer = remember { mutableStateOf<GraphicsLayer?>(null) }
    // While this holds a request and a manifest is loaded, ModePreviewCapture is composed over the
    // canvas. It completes the deferred with the captured bytes keyed by name, which resumes
    // whoever awaits them.
    val previewCaptureRequest =
        remember { mutableStateOf<Pair<List<ModePreviewTarget>, CompletableDeferred<Map<String, ByteArray>>>?>(null) }
    // These live at screen level rather than inside the dialog. Progress, the success flag and the
    // last message therefore survive closing and reopening the submit dialog. While the success
    // flag is true, the submit button stays disabled.
    val gallerySubmissionProgress = remember { mutableStateOf<Float?>(null) }
    val gallerySubmissionSucceeded = remember { mutableStateOf(false) }
    val gallerySubmissionMessage = remember { mutableStateOf<String?>(null) }
    val gallerySubmissionOutcomeId = remember { mutableIntStateOf(0) }
    // Visibility flags for the dialogs composed after the scaffold.
    var showJson by remember { mutableStateOf(false) }
    var showSubmit by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    var showThemeColors by remember { mutableStateOf(false) }
    val filePicker = createFilePicker()

    // Keyed on the error text. showSnackbar suspends until the bar is dismissed, and only then is
    // the error consumed. A new error arriving meanwhile restarts the effect and cancels the
    // pending bar. The null written by consumeError relaunches the effect, which then does
    // nothing.
    LaunchedEffect(state.error) {
        state.error?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeError()
        }
    }
    // Same pattern for local messages. Writing null afterwards changes the key, so an identical
    // message can be shown again later.
    LaunchedEffect(exportMessage.value) {
        exportMessage.value?.let {
            snackbarHostState.showSnackbar(it)
            exportMessage.value = null
        }
    }

    // Resolved during composition so the non-composable callbacks and coroutines below can use the
    // text.
    val shareSkinTitle = stringResource("skin_editor_share_title")
    val exportSharedMessage = stringResource("skin_editor_exported")
    val savedMessage = stringResource("skin_editor_saved")
    val saveFailedMessage = stringResource("skin_editor_save_failed")

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(state.skinName.ifBlank { stringResource("skin_editor_title") }) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // Pops the back stack directly; the isDirty flag is not consulted here.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
                actions = {
                    IconButton(onClick = viewModel::undo, enabled = state.canUndo) {
                        // canUndo is recomputed from the view model's undo stack on every manifest
                        // change, as is canRedo below.
                        Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = stringResource("skin_editor_undo"))
                    }
                    IconButton(onClick = viewModel::redo, enabled = state.canRedo) {
                        Icon(Icons.AutoMirrored.Filled.Redo, contentDescription = stringResource("skin_editor_redo"))
                    }
                    IconButton(onClick = {
                        viewModel.save { ok ->
                            scope.launch { snackbarHostState.showSnackbar(if (ok) savedMessage else saveFailedMessage) }
                        }
                    }) {
                        // save may first wait for a pending starter or fork to be created, then
                        // writes the manifest. Its callback is not suspending, so the snackbar is
                        // launched in the screen's scope.
                        Icon(Icons.Default.Save, contentDescription = stringResource("save"))
                    }
                    IconButton(onClick = {
                        scope.launch {
                            // Runs in the screen's remembered scope, so leaving the screen cancels
                            // an unfinished export.
                            exportSkinAndShare(
                                viewModel, includeExportBackground, settings, includeExportFonts,
                                shareSkinTitle, exportSharedMessage, stateHolder, exportMessage,
                            )
                        }
                    }) {
                        Icon(Icons.Default.Share, contentDescription = stringResource("skin_editor_export"))
                    }
                    IconButton(onClick = { showJson = true }) {
                        Icon(Icons.Default.Code, contentDescription = stringResource("skin_editor_json"))
                    }
                    IconButton(onClick = { showSubmit = true }) {
                        Icon(Icons.Default.CloudUpload, contentDescription = stringResource("skin_editor_submit"))
                    }
                    IconButton(onClick = { showHelp = true }) {
                        Icon(Icons.AutoMirrored.Filled.HelpOutline, contentDescription = stringResource("skin_editor_help"))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        if (state.loading) {
            // While loading, only a spinner is shown and the content lambda returns early. The
            // canvas and tools are not composed until start has applied a skin or failed. The
            // dialogs after the scaffold are still evaluated.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@LibrarianScaffold
        }
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The two orientation chips are exclusive. setPortrait ignores a click on the
                // active one; otherwise it clears the selection and the measured bounds.
                FilterChip(state.isPortrait, { viewModel.setPortrait(true) }, { Text(stringResource("skin_editor_portrait")) })
                FilterChip(!state.isPortrait, { viewModel.setPortrait(false) }, { Text(stringResource("skin_editor_landscape")) })
                // Turning drive mode on clears the selection. If the drive layout is empty, it is
                // seeded from the current orientation's elements.
                FilterChip(state.isDriveMode, viewModel::toggleDriveMode, { Text(stringResource("skin_editor_drive_mode")) })
                FilterChip(state.showGrid, viewModel::toggleGrid, { Text(stringResource("skin_editor_grid")) })
                FilterChip(state.snapEnabled, viewModel::toggleSnap, { Text(stringResource("skin_editor_snap")) })
                TextButton(onClick = viewModel::autoGenerateDarkTheme) { Text(stringResource("skin_editor_auto_dark")) }
                TextButton(onClick = { showThemeColors = true }) { Text(stringResource("skin_editor_menu_theme_colors")) }
                if (state.isDriveMode) {
                    // Replaces the drive layout with a copy of the orientation layout as one
                    // undoable edit, even when that copy is empty.
                    TextButton(onClick = viewModel::copyLayoutToDriveMode) { Text(stringResource("skin_editor_menu_copy_layout_to_drive")) }
                }
            }
            // The canvas box takes whatever height the toolbars, panel and name row leave.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                EditorCanvas(
                    state = state,
                    viewModel = viewModel,
                    onCaptureLayerReady = { canvasCaptureLayer.value = it },
                )
                // Read into locals so the null checks below smart-cast.
                val request = previewCaptureRequest.value
                val manifest = state.manifest
                if (request != null && manifest != null) {
                    ModePreviewCapture(
                        manifest = manifest,
                        installPath = state.installPath,
                        targets = request.first,
                        onCaptured = { request.second.complete(it) },
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A new element goes inside the single selected container at 0,0. Otherwise it
                // goes to the root, centred in the declared dimensions: a 200x32 text in a 360x640
                // skin lands at 80,304.
                NewElementTypes.forEach { type ->
                    TextButton(onClick = { viewModel.addElement(type) }) { Text("+ $type") }
                }
                // Enabled for any selection, but only top-level paths are copied, each offset by
                // 16. A selection made only of nested elements makes no edit.
                TextButton(onClick = viewModel::duplicateSelection, enabled = state.selection.isNotEmpty()) {
                    Text(stringResource("skin_editor_duplicate"))
                }
                // Enabled only when at least two selected paths are top-level.
                TextButton(onClick = viewModel::groupSelectionIntoContainer, enabled = viewModel.canGroupSelection()) {
                    Text(stringResource("skin_editor_group"))
                }
                // Enabled only for a single selected element that sits inside a container.
                TextButton(onClick = viewModel::promoteSelectedChild, enabled = viewModel.selectedElementIsChild()) {
                    Text(stringResource("skin_editor_promote"))
                }
                // Moving back lowers the sibling index, which paints earlier. The element jumps
                // only past siblings whose measured bounds overlap it, or to index 0 when none do.
                TextButton(onClick = { viewModel.moveSelectedElementZOrder(true) }, enabled = state.selection.isNotEmpty()) {
                    Text(stringResource("skin_editor_to_back"))
                }
                // Moving forward raises the index toward the last sibling, jumping past the
                // highest overlapping one, or to the end when none overlap.
                TextButton(onClick = { viewModel.moveSelectedElementZOrder(false) }, enabled = state.selection.isNotEmpty()) {
                    Text(stringResource("skin_editor_to_front"))
                }
                TextButton(onClick = viewModel::deleteSelection, enabled = state.selection.isNotEmpty()) {
                    Text(stringResource("delete"))
                }
                // Each alignment needs at least two selected elements with measured bounds. The
                // buttons are enabled for any selection, but with fewer such elements the call
                // makes no edit.
                listOf(
                    viewModel::alignLeft to "skin_editor_align_left",
                    viewModel::alignCenterHorizontal to "skin_editor_align_center",
                    viewModel::alignRight to "skin_editor_align_right",
                    viewModel::alignTop to "skin_editor_align_top",
                    viewModel::alignMiddleVertical to "skin_editor_align_middle",
                    viewModel::alignBottom to "skin_editor_align_bottom",
                ).forEach { (align, key) ->
                    TextButton(onClick = { align() }, enabled = state.selection.isNotEmpty()) { Text(stringResource(key)) }
                }
            }
            // The properties panel appears only for exactly one selected element that still
            // resolves in the current layout.
            viewModel.selectedElement()?.let { ElementPropertiesPanel(it, viewModel) }
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Keyed on the skin id and name, so the field resets when a skin loads or the name
                // changes through rename, undo or JSON. Typing stays local until Rename is
                // pressed.
                var name by remember(state.skinId, state.skinName) { mutableStateOf(state.skinName) }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource("skin_editor_name")) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // rename trims the text and ignores a blank name, leaving no undo entry.
                TextButton(onClick = { viewModel.rename(name) }) { Text(stringResource("skin_editor_rename")) }
                // Keyed on the whole manifest, so any edit, even a drag frame, resets this field
                // to the stored colour and discards unapplied typing.
                var background by remember(state.manifest) { mutableStateOf(viewModel.currentSkinBackgroundColor().orEmpty()) }
                OutlinedTextField(
                    value = background,
                    onValueChange = { background = it },
                    label = { Text(stringResource("skin_editor_background")) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // Applies the colour alone. The background element's gradient and image are
                // cleared, because the update writes all three fields together.
                TextButton(onClick = { viewModel.setSkinBackground(background.trim()) }) {
                    Text(stringResource("apply"))
                }
                TextButton(onClick = {
                    filePicker.openFilePicker(arrayOf("image/*")) { uri, bytes ->
                        scope.launch {
                            // The picked image is copied into the skin's files and becomes its background.
                            val fields = BackgroundEditorFields(initialMode = "image")
                            // The helper receives the view model's import. That import waits for a
                            // pending skin to be created, then writes the bytes under a
                            // timestamped images path.
                            importBackgroundImage(uri, viewModel::importBackgroundImage, bytes, fields, exportMessage)
                            // Applied only when the helper filled in an image path, so an import
                            // that yields none leaves the background unchanged.
                            if (fields.image.isNotBlank()) viewModel.setSkinBackground(fields.toUpdate())
                        }
                    }
                }) { Text(stringResource("skin_editor_background_choose_image")) }
            }
        }
    }

    // Set by the view model when a single dragged element is released over a container. Confirming
    // reparents it as an undoable edit and selects it inside the container; dismissing only drops
    // the offer.
    state.containerDropOffer?.let { offer ->
        AlertDialog(
            onDismissRequest = viewModel::dismissContainerDropOffer,
            text = { Text(stringResource("skin_editor_move_into_container", offer.elementId, offer.containerId)) },
            confirmButton = { TextButton(onClick = viewModel::acceptContainerDropOffer) { Text(stringResource("ok")) } },
            dismissButton = { TextButton(onClick = viewModel::dismissContainerDropOffer) { Text(stringResource("cancel")) } },
        )
    }

    if (showJson) {
        // Remembered inside the if block, so the JSON is read afresh each time the dialog opens
        // and unapplied edits are lost on cancel.
        var text by remember { mutableStateOf(viewModel.currentJson()) }
        var jsonError by remember { mutableStateOf<String?>(null) }
        // Apply parses the text. On success, the parsed manifest replaces the working copy as one
        // undoable edit and the dialog closes. On failure, the message appears above the field and
        // the dialog stays open.
        AlertDialog(
            onDismissRequest = { showJson = false },
            title = { Text(stringResource("skin_editor_json")) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    jsonError?.let { Text(it) }
                    OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    jsonError = viewModel.applyJson(text)
                    if (jsonError == null) showJson = false
                }) { Text(stringResource("apply")) }
            },
            dismissButton = { TextButton(onClick = { showJson = false }) { Text(stringResource("cancel")) } },
        )
    }

    if (showHelp) HelpIndexDialog(onDismiss = { showHelp = false })

    if (showThemeColors) ThemeColorsDialog(state, viewModel, onDismiss = { showThemeColors = false })

    if (showSubmit) {
        // These fields start from the state at the moment the dialog opens and are forgotten when
        // it closes. A manifest without a version offers "1.0".
        val name = remember { mutableStateOf(state.skinName) }
        val author = remember { mutableStateOf(state.manifest?.author.orEmpty()) }
        val version = remember { mutableStateOf(state.manifest?.version ?: "1.0") }
        val description = remember { mutableStateOf(state.manifest?.description.orEmpty()) }
        // Null hides the sign-in fields. The submit lambda switches it to login when the returned
        // message is the sign-in-required text.
        val authMode = remember { mutableStateOf<String?>(null) }
        val accountName = remember { mutableStateOf("") }
        val email = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val authError = remember { mutableStateOf<String?>(null) }
        // True while a submission or sign-in runs. It blocks dismissing and disables both buttons.
        val submitting = remember { mutableStateOf(false) }
        // Order matters, because the entries are passed by index. The first eight go to the
        // submission helper; the last, with the rate-limit and unavailable texts, goes to the
        // sign-in helper.
        val messages = listOf(
            stringResource("skin_editor_gallery_submitted"),
            stringResource("skin_editor_gallery_sign_in_required"),
            stringResource("skin_editor_gallery_invalid_skin"),
            stringResource("skin_editor_gallery_too_large"),
            stringResource("skin_editor_gallery_rate_limited"),
            stringResource("skin_editor_gallery_unavailable"),
            stringResource("skin_editor_gallery_timed_out"),
            stringResource("skin_editor_gallery_submit_failed"),
            stringResource("skin_editor_gallery_invalid_details"),
        )
        // submitting is cleared only after the helper returns, so the buttons stay disabled for
        // the whole upload.
        val submit: (String, String, String, String) -> Unit = { n, a, v, d ->
            submitting.value = true
            scope.launch {
                submitSkinToGallery(
                    gallerySubmissionProgress, gallerySubmissionSucceeded, gallerySubmissionMessage,
                    viewModel, n, a, v, d, stateHolder, previewCaptureRequest, canvasCaptureLayer,
                    includeExportBackground, settings, includeExportFonts, gallerySubmissionOutcomeId,
                    messages[0], galleryApi, messages[1], messages[2], messages[3], messages[4],
                    messages[5], messages[6], messages[7],
                )
                submitting.value = false
                // A missing sign-in opens the gallery sign-in fields in this dialog.
                if (gallerySubmissionMessage.value == messages[1]) authMode.value = "login"
            }
        }
        // Tapping outside or pressing back closes the dialog only when nothing is running.
        AlertDialog(
            onDismissRequest = { if (!submitting.value) showSubmit = false },
            title = { Text(stringResource("skin_editor_submit")) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text(stringResource("skin_editor_name")) })
                    OutlinedTextField(author.value, { author.value = it }, label = { Text(stringResource("skin_editor_author")) })
                    OutlinedTextField(version.value, { version.value = it }, label = { Text(stringResource("skin_editor_version")) })
                    OutlinedTextField(description.value, { description.value = it }, label = { Text(stringResource("skin_editor_description")) })
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // This checkbox and the fonts one below write the same states the Share
                        // action reads.
                        Checkbox(includeExportBackground.value, { includeExportBackground.value = it })
                        Text(stringResource("skin_editor_include_background"))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(includeExportFonts.value, { includeExportFonts.value = it })
                        Text(stringResource("skin_editor_include_fonts"))
                    }
                    // The sign-in fields appear only after the gallery asked for a sign-in.
                    if (authMode.value != null) GallerySignInFields(authMode, accountName, email, password, authError)
                    // The bar shows only while the submission helper has set a progress value.
                    gallerySubmissionProgress.value?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth().height(4.dp)) }
                    gallerySubmissionMessage.value?.let { Text(it) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !submitting.value && !gallerySubmissionSucceeded.value,
                    onClick = {
                        if (authMode.value != null) {
                            // With sign-in fields shown, the press first goes through the sign-in
                            // helper. That helper receives the submit lambda, the raw field states
                            // and the submitting flag set here.
                            submitting.value = true
                            scope.launch {
                                submitGallery(
                                    galleryApi::authenticate, accountName, authMode, email, password, submit,
                                    name, author, version, description,
                                    messages[8], messages[4], messages[5], authError, submitting,
                                )
                            }
                        } else {
                            // Without sign-in, the four fields are trimmed and submitted directly.
                            submit(name.value.trim(), author.value.trim(), version.value.trim(), description.value.trim())
                        }
                    },
                ) { Text(stringResource("skin_editor_submit")) }
            },
            dismissButton = {
                TextButton(enabled = !submitting.value, onClick = { showSubmit = false }) { Text(stringResource("close")) }
            },
        )
    }
}
