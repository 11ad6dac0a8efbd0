/*
 * Holds the editor's help texts in one ordered map from topic key to entry, and shows them in two
 * ways. HelpIcon looks up one key and, when it is found, shows a question-mark button whose tap
 * opens a dialog with that entry's title and scrollable body. HelpIndexDialog lists every title in
 * the map and swaps to a single entry's dialog when one is tapped. Each keeps only its own
 * remembered state, a boolean or a nullable key, so the two share nothing but the map.
 */
package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draroren.librarian.ui.util.stringResource

/** Help entries for the editor, keyed by topic, in the order [HelpIndexDialog] lists them. */
val EditorHelpTopics: Map<String, HelpEntry> = mapOf(
    "coordinates" to HelpEntry(
        title = "Position & size",
        body = "X and Y position an element from its anchor; Width and Height set its size. Each " +
                "field accepts a plain number (skin units, not device pixels — the skin scales to " +
                "fit any screen), or one of: auto (centers the element), line (used inside an " +
                "auto-layout container), max (fills the remaining space), max-20 (max minus 20 " +
                "units), top, or bottom."
    ),
    "snapGrid" to HelpEntry(
        title = "Snap grid",
        body = "While dragging, elements snap to an invisible grid so edges line up without manual " +
                "nudging. The grid size (in skin units) and whether snapping is on are both in " +
                "the overflow menu. Show grid overlays faint lines on the canvas at whole " +
                "multiples of the snap size so you can see it, without making every single " +
                "increment visible."
    ),
    "containers" to HelpEntry(
        title = "Containers & auto-layout",
        body = "A container groups elements and can either let them keep their own explicit x/y " +
                "(freeform), or arrange them automatically with Layout direction: horizontal or " +
                "vertical. In auto-layout, children space themselves along Gap and inset from the " +
                "edges by Padding — you don't set their individual positions."
    ),
    "themeColors" to HelpEntry(
        title = "Theme colors",
        body = "Every skin needs a Light and a Dark color set so it looks right regardless of the " +
                "device's theme setting. If you only have Light, use \"Auto-generate dark from " +
                "Light\" to derive a starting-point Dark set (a rough luminance-inversion " +
                "heuristic — expect to touch it up). \"+ New set\" adds further named color " +
                "variants beyond light/dark."
    ),
    "dataBindings" to HelpEntry(
        title = "Data binding",
        body = "A data binding makes a text or progress element display live playback data — " +
                "book title, author, current/total time, chapter info, playback speed — instead " +
                "of fixed text. Text format can wrap the bound value, e.g. \"{value}%\" for a " +
                "percentage."
    ),
    "emojiButtons" to HelpEntry(
        title = "Emoji",
        body = "Any text field with an emoji-face button next to it opens a searchable picker — " +
                "type a keyword like \"play\" or \"moon\" to filter, or pick from the favorites " +
                "row. Platform emoji rendering varies slightly between Android, iOS, and desktop."
    ),
    "driveMode" to HelpEntry(
        title = "Drive mode",
        body = "Drive layouts (Drive Portrait / Drive Landscape) are optional, larger-touch-target " +
                "variants shown when the driver enables drive mode in the real player. Toggling " +
                "drive mode on here for the first time copies your current orientation's layout " +
                "as a starting point — after that, use \"Copy layout to drive mode\" in the " +
                "overflow menu to re-copy it if you want to start over."
    ),
    "landscape" to HelpEntry(
        title = "Landscape layout",
        body = "A skin's landscape layout must not be empty — every skin needs at least a usable " +
                "landscape arrangement, since rotating the device is the only way to reach it in " +
                "the real player. Use \"Preview landscape\" in the overflow menu to check it " +
                "without physically rotating."
    ),
    "gallerySubmission" to HelpEntry(
        title = "Gallery submission",
        body = "Submitting to the gallery uploads this skin (as a zip, with its preview image) " +
                "for others to browse and install. You'll need to be signed in, and you'll be " +
                "asked for a name, author, version, and description. Submission starts a separate " +
                "review/publishing process; it doesn't publish instantly."
    ),
    "forkPlaceholder" to HelpEntry(
        title = "About copied skins",
        body = "Copying a built-in skin flattens any authoring placeholders it used into concrete " +
                "values — your copy is a real, independent skin you can edit freely, but it won't " +
                "pick up future updates to the original, and any placeholder-driven variants " +
                "collapse to whatever value was active when you copied it."
    ),
    "backgroundsGradients" to HelpEntry(
        title = "Backgrounds & gradients",
        body = "An element's Background can be a solid Color, a Gradient (linear, with an angle, or radial/sweep with 2+ color stops), or an Image. Elements that also show their own picture (buttons, image elements) keep that as a separate Image section — the background sits behind it, the image draws on top."
    ),
)

/** Small "?" icon that pops a dialog with a short plain-language explanation of the
 * editor concept named by [topicKey]. Shows nothing for an unknown topic. See [EditorHelpTopics]. */
@Composable
fun HelpIcon(
    topicKey: String,
    modifier: Modifier = Modifier,
) {
    // Remembered before the lookup, so the flag is created on every composition whatever topicKey
    // holds; it starts closed, and only the button tap sets it.
    var open by remember { mutableStateOf(false) }
    // An unknown key returns before anything is emitted, so no button and no dialog appear. For
    // example, "snapgrid" shows nothing, because map keys are case-sensitive and the map holds
    // "snapGrid".
    val entry = EditorHelpTopics[topicKey] ?: return
    IconButton(onClick = { open = true }, modifier = modifier) {
        // The accessibility label passes the entry title as the argument of the formatted string
        // resource, so each icon is announced with its own topic.
        Icon(
            Icons.AutoMirrored.Filled.HelpOutline,
            contentDescription = stringResource("editor_help_topic_fmt", entry.title),
        )
    }
    // The dialog exists only while the flag is true. Both tapping outside and the confirm button
    // clear the flag, which removes the dialog on the next recomposition.
    if (open) {
        // The body sits in a full-width, vertically scrolling column, so longer entries such as
        // the drive mode text stay readable on short screens instead of being clipped.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = { open = false }) {
                    Text("Got it")
                }
            },
            title = { Text(entry.title) },
            text = {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                ) { Text(entry.body, style = MaterialTheme.typography.bodyMedium) }
            },
        )
    }
}

/** Index of every [HelpIcon] topic — see [EditorHelpTopics]. Tapping a topic shows its
 * full explanation in place of the index; its Back button returns to the index. */
@Composable
fun HelpIndexDialog(onDismiss: () -> Unit) {
    // Null means the index is showing, and a non-null key means one topic is expanded. The state
    // lives only while this dialog stays in composition, so reopening it starts back at the index.
    var expandedTopicKey by remember { mutableStateOf<String?>(null) }
    // A key with no map entry yields null here, which falls through to the index rather than
    // showing an empty dialog.
    val expanded = expandedTopicKey?.let { EditorHelpTopics[it] }
    // Trace: tapping "Snap grid" sets the key to "snapGrid", expanded becomes that entry, and this
    // branch shows its title and body. Pressing Back or dismissing resets the key to null, and the
    // index returns.
    if (expanded != null) {
        AlertDialog(
            onDismissRequest = { expandedTopicKey = null },
            confirmButton = { TextButton(onClick = { expandedTopicKey = null }) { Text("Back") } },
            title = { Text(expanded.title) },
            text = {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                ) { Text(expanded.body, style = MaterialTheme.typography.bodyMedium) }
            },
        )
        // Returning here keeps exactly one dialog on screen; without it the index dialog would
        // also be emitted alongside the expanded topic.
        return
    }
    // Only this index dialog calls onDismiss, so the caller is asked to close from the index
    // alone; dismissing an expanded topic only goes back to the list.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Help index") },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // mapOf keeps insertion order, so titles appear in the order the entries are
                // declared above. Each row is full width with vertical padding, giving a larger
                // tap target, and a tap stores that row's key.
                EditorHelpTopics.forEach { (key, entry) ->
                    Text(
                        text = entry.title,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable { expandedTopicKey = key }
                                .padding(vertical = 10.dp),
                    )
                }
            }
        },
    )
}
