/*
 * Lets the user create or edit a player theme made of a name, a description and the eleven hex
 * color strings of ThemeColors that this screen shows. ThemeEditorScreen keeps these values in
 * three state holders. It fills them from themeManager.installedThemes when an id is given, or
 * from localized defaults otherwise, and hands the holders themselves to saveThemeEdits when Save
 * is tapped. Each row drawn by ColorEditRow records the field it stands for in editingColorKey and
 * opens ColorPickerDialog. The hex chosen there is written back by copying ThemeColors with only
 * that field replaced. parseColor turns each hex string into a Compose Color for the swatches and
 * falls back to gray.
 */
package com.draroren.librarian.ui.screens.themes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.draroren.librarian.domain.player2.ThemeColors
import com.draroren.librarian.domain.player2.ThemeManager
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * A null themeId starts a new theme, and any other value edits the installed theme with that id.
 * themeManager defaults to the instance Koin provides, so a caller may pass its own.
 */
@Composable
fun ThemeEditorScreen(
    themeId: String? = null,
    onNavigateBack: () -> Unit,
    themeManager: ThemeManager = koinInject()
) {
    // The holders are kept as values as well as delegated, because saveThemeEdits takes the
    // MutableState objects. It therefore works on the live state at the moment it runs, not on
    // copies taken when the Save lambda was built.
    val themeNameState = remember { mutableStateOf("") }
    val themeDescriptionState = remember { mutableStateOf("") }
    val colorsState = remember { mutableStateOf(ThemeColors()) }
    // These delegates read and write the same three holders, so a keystroke in a field is what
    // saveThemeEdits sees through its holder.
    var themeName by themeNameState
    var themeDescription by themeDescriptionState
    var colors by colorsState

    // Starts true, so the fields and color rows are not drawn before the effect below has filled
    // them. Until then only the spinner shows.
    var isLoading by remember { mutableStateOf(true) }
    // Together with editingColorKey, this decides whether the dialog below is composed. The key is
    // never cleared when the dialog closes; the next row tap just overwrites it.
    var showColorPicker by remember { mutableStateOf(false) }
    var editingColorKey by remember { mutableStateOf<String?>(null) }
    // The scope is tied to this composition, so a save still running is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The same host goes to saveThemeEdits and to the scaffold's SnackbarHost, so any message
    // shown through it appears on this screen.
    val snackbarHostState = remember { SnackbarHostState() }

    // Restarts when themeId changes. With an id, the collection keeps running while the screen is
    // composed, and every emission that contains the theme overwrites name, description and colors
    // with the stored values.
    LaunchedEffect(themeId) {
        if (themeId != null) {
            // find takes the first theme whose id matches, so if two entries share an id, the
            // earlier one in the emitted list wins. If no emission ever holds the id, the fields
            // keep their empty start values.
            themeManager.installedThemes.collect { themes ->
                themes.find { it.id == themeId }?.let { theme ->
                    themeName = theme.theme.themeName
                    themeDescription = theme.theme.description
                    colors = theme.theme.colors
                    // Loading ends only when an emission contains a theme whose id equals themeId.
                    isLoading = false
                }
            }
        } else {
            // A new theme starts with localized defaults and the default ThemeColors() already set
            // above, so the spinner ends at once.
            themeName = getString("theme_editor_default_name")
            themeDescription = getString("theme_editor_default_desc")
            isLoading = false
        }
    }

    // Back calls onNavigateBack directly and does not save. Save launches saveThemeEdits in scope
    // and does not navigate here itself.
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = {
                    androidx.compose.material3.ProvideTextStyle(MaterialTheme.typography.titleMedium) {
                        // The screen counts as editing whenever an id was passed, even before the
                        // theme is found.
                        Text(
                            if (themeId != null) stringResource("theme_editor_title_edit")
                            else stringResource("theme_editor_title_create")
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            scope.launch {
                                // onNavigateBack is passed in, so leaving the screen after a save
                                // happens from inside saveThemeEdits and not from this click
                                // handler.
                                saveThemeEdits(
                                    themeManager = themeManager,
                                    themeName = themeNameState,
                                    themeDescription = themeDescriptionState,
                                    colors = colorsState,
                                    snackbarHostState = snackbarHostState,
                                    onNavigateBack = onNavigateBack
                                )
                            }
                        }
                    ) {
                        Icon(Icons.Default.Save, contentDescription = stringResource("save"))
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        if (isLoading) {
            // While loading, the spinner is centered in the area left after the scaffold's bars.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // The scaffold padding is applied before verticalScroll so the insets stay fixed. The
            // 16dp padding after it scrolls with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // No check is done here on the name. An empty or blank name reaches saveThemeEdits
                // as it is.
                OutlinedTextField(
                    value = themeName,
                    onValueChange = { themeName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource("theme_editor_name_label")) }
                )

                // minLines = 2 only sets the starting height. With no maxLines, the field grows as
                // the description gets longer.
                OutlinedTextField(
                    value = themeDescription,
                    onValueChange = { themeDescription = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource("theme_editor_description_label")) },
                    minLines = 2
                )

                // With spacedBy(16.dp) on both sides, this 8dp spacer puts 40dp between the
                // description field and the colors heading.
                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = stringResource("theme_editor_section_colors"),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )

                // Each row passes the current hex from colors and, on tap, sets a key string that
                // both when blocks below must match exactly. A key spelled differently in one
                // place would fall to their else branches: the dialog would open on white and the
                // pick would leave colors unchanged.
                ColorEditRow(stringResource("theme_editor_color_primary"), colors.primary) {
                    editingColorKey = "primary"
                    showColorPicker = true
                }
                ColorEditRow(stringResource("theme_editor_color_accent"), colors.accent) {
                    editingColorKey = "accent"
                    showColorPicker = true
                }
                ColorEditRow(stringResource("theme_editor_color_background"), colors.background) {
                    editingColorKey = "background"
                    showColorPicker = true
                }
                ColorEditRow(stringResource("theme_editor_color_surface"), colors.surface) {
                    editingColorKey = "surface"
                    showColorPicker = true
                }
                ColorEditRow(stringResource("theme_editor_color_text"), colors.text) {
                    editingColorKey = "text"
                    showColorPicker = true
                }
                ColorEditRow(stringResource("theme_editor_color_progress_active"), colors.progressActive) {
                    editingColorKey = "progressActive"
                    showColorPicker = true
                }
                ColorEditRow(stringResource("theme_editor_color_progress_inactive"), colors.progressInactive) {
                    editingColorKey = "progressInactive"
                    showColorPicker = true
                }
                ColorEditRow(stringResource("theme_editor_color_time_text"), colors.timeText) {
                    editingColorKey = "timeText"
                    showColorPicker = true
                }

                Text(
                    text = stringResource("theme_editor_section_optional"),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )

                // An unset optional color is shown as "#FFFFFF". Once one is picked, the field is
                // non-null, and this screen has no path that sets it back to null.
                ColorEditRow(stringResource("theme_editor_color_button_tint"), colors.buttonTint ?: "#FFFFFF", isOptional = true) {
                    editingColorKey = "buttonTint"
                    showColorPicker = true
                }
                ColorEditRow(stringResource("theme_editor_color_border"), colors.borderColor ?: "#FFFFFF", isOptional = true) {
                    editingColorKey = "borderColor"
                    showColorPicker = true
                }
                ColorEditRow(stringResource("theme_editor_color_overlay"), colors.overlayColor ?: "#FFFFFF", isOptional = true) {
                    editingColorKey = "overlayColor"
                    showColorPicker = true
                }

                // The 32dp at the bottom, plus one 16dp gap and the 16dp padding, leaves room
                // below the last optional row when scrolled to the end.
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }

    // Composed after the scaffold so the dialog sits above the screen. Setting showColorPicker to
    // false removes it, so its remembered hex is dropped and the next opening starts again from
    // currentColor.
    if (showColorPicker && editingColorKey != null) {
        // The three optional fields are nullable, so the trailing elvis also covers an unset
        // optional color, and the dialog opens on white.
        val currentColor = when (editingColorKey) {
            "primary" -> colors.primary
            "accent" -> colors.accent
            "background" -> colors.background
            "surface" -> colors.surface
            "text" -> colors.text
            "progressActive" -> colors.progressActive
            "progressInactive" -> colors.progressInactive
            "timeText" -> colors.timeText
            "buttonTint" -> colors.buttonTint
            "borderColor" -> colors.borderColor
            "overlayColor" -> colors.overlayColor
            else -> "#FFFFFF"
        } ?: "#FFFFFF"

        // onDismiss only hides the dialog. onColorSelected replaces just the edited field through
        // copy, so the other ten colors keep their values. For example, with key "accent" and
        // "#2196F3" the result is colors.copy(accent = "#2196F3"). Assigning the new object
        // recomposes the rows with the new hex.
        ColorPickerDialog(
            initialColor = currentColor,
            onDismiss = { showColorPicker = false },
            onColorSelected = { newColor ->
                colors = when (editingColorKey) {
                    "primary" -> colors.copy(primary = newColor)
                    "accent" -> colors.copy(accent = newColor)
                    "background" -> colors.copy(background = newColor)
                    "surface" -> colors.copy(surface = newColor)
                    "text" -> colors.copy(text = newColor)
                    "progressActive" -> colors.copy(progressActive = newColor)
                    "progressInactive" -> colors.copy(progressInactive = newColor)
                    "timeText" -> colors.copy(timeText = newColor)
                    "buttonTint" -> colors.copy(buttonTint = newColor)
                    "borderColor" -> colors.copy(borderColor = newColor)
                    "overlayColor" -> colors.copy(overlayColor = newColor)
                    else -> colors
                }
                showColorPicker = false
            }
        )
    }
}

/**
 * The whole card is one click target. The hex text is shown exactly as stored, so a value
 * parseColor cannot read still shows its text while its swatch turns gray.
 */
@Composable
internal fun ColorEditRow(
    label: String,
    color: String,
    isOptional: Boolean = false,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column the width left after the fixed 48dp swatch, so a
            // long label wraps instead of pushing the swatch out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                // The label, the raw hex and, for optional fields only, a third tag line are
                // stacked top to bottom.
                Text(
                    text = label,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = color,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                if (isOptional) {
                    Text(
                        text = stringResource("theme_editor_optional_tag"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // clip comes before background so the fill is round. The border is drawn after it on
            // the same circle shape.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(parseColor(color))
                    .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
            )
        }
    }
}

/**
 * The dialog keeps its own edit buffer, and only OK reports it back. Because the buffer is built
 * inside remember, a change to initialColor while the dialog stays open does not reset it.
 */
@Composable
internal fun ColorPickerDialog(
    initialColor: String,
    onDismiss: () -> Unit,
    onColorSelected: (String) -> Unit
) {
    // Stored without the leading "#". The text field's filter keeps it to hex digits only.
    var colorHex by remember { mutableStateOf(initialColor.removePrefix("#")) }

    // Dialog calls onDismissRequest on a back press or a tap outside, which, like Cancel, discards
    // the buffer.
    Dialog(onDismissRequest = onDismiss) {
        // The Surface draws the dialog's rounded 16dp background and surface color around the
        // column.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource("theme_editor_picker_title"),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )

                // The preview prepends "#" and goes through parseColor, so it stays gray until the
                // buffer has exactly 6 or 8 digits. For example, "FF00" (4 digits) or "FF0000F" (7
                // digits) shows gray.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(parseColor("#$colorHex"))
                        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
                )

                // The filter accepts or rejects the whole new value. Pasting "#FF0000" is refused
                // entirely, because "#" is not a hex digit, and the field keeps its old text.
                // Letter case is kept as typed.
                OutlinedTextField(
                    value = colorHex,
                    onValueChange = { newValue ->
                        // Accept hex digits only, up to AARRGGBB
                        if (newValue.all { it in "0123456789ABCDEFabcdef" } && newValue.length <= 8) {
                            colorHex = newValue
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource("theme_editor_picker_hex_label")) },
                    leadingIcon = { Text("#") },
                    singleLine = true
                )

                Text(
                    text = stringResource("theme_editor_picker_presets"),
                    style = MaterialTheme.typography.titleSmall
                )

                // Every preset is a 6-digit "#RRGGBB" string, so tapping one leaves a 6-character
                // buffer and OK becomes enabled.
                val presetColors = listOf(
                    "#FFFFFF", "#000000", "#FF0000", "#00FF00", "#0000FF", "#FFFF00",
                    "#FF00FF", "#00FFFF", "#2196F3", "#4CAF50", "#FF9800", "#9C27B0"
                )

                // Six 40dp circles with five 8dp gaps need 280dp of width per row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The twelve presets are split into two rows of six. Changing the list size
                    // changes how many land in each row.
                    presetColors.take(6).forEach { preset ->
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(parseColor(preset))
                                .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                                .clickable { colorHex = preset.removePrefix("#") }
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // drop(6) takes what take(6) left, here the last six presets.
                    presetColors.drop(6).forEach { preset ->
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(parseColor(preset))
                                .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                                .clickable { colorHex = preset.removePrefix("#") }
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel uses the same onDismiss as an outside tap, so nothing is reported and
                    // the buffer is lost.
                    TextButton(onClick = onDismiss) { Text(stringResource("cancel")) }
                    Spacer(modifier = Modifier.width(8.dp))
                    // OK is enabled only for 6 or 8 digits, the two lengths parseColor turns into
                    // a real color. The value passed on starts with "#"; for example, "ff9800"
                    // becomes "#ff9800", with its case unchanged.
                    Button(
                        onClick = {
                            val finalColor = if (colorHex.startsWith("#")) colorHex else "#$colorHex"
                            onColorSelected(finalColor)
                        },
                        enabled = colorHex.length == 6 || colorHex.length == 8
                    ) { Text(stringResource("ok")) }
                }
            }
        }
    }
}

/**
 * Accepts "#RRGGBB" or "#AARRGGBB", with either letter case and surrounding whitespace allowed.
 * Anything else yields Color.Gray and never throws.
 */
internal fun parseColor(hexString: String): Color {
    return try {
        // Trimming happens before the "#" check, so " #FF0000 " is read as red.
        val cleaned = hexString.trim()
        // A value without "#" is gray even if its digits are valid. For example, "FF0000" is gray
        // while "#FF0000" is red.
        if (!cleaned.startsWith("#")) return Color.Gray

        // removePrefix drops only one "#". "##FF0000" leaves "#FF0000", which toLong rejects, so
        // the result is gray.
        val hex = cleaned.removePrefix("#")
        // Fails on an empty string or non-hex characters. The catch below turns that into gray.
        val long = hex.toLong(16)

        // RRGGBB gets a fully opaque alpha; AARRGGBB is taken as is
        when (hex.length) {
            // Forces alpha to FF. For example, "#2196F3" becomes 0xFF2196F3.
            6 -> Color((0xFF000000 or long).toInt())
            // toInt keeps the low 32 bits, so "80FFFFFF" becomes the negative Int 0x80FFFFFF,
            // which Color(Int) reads as ARGB, here half-transparent white.
            8 -> Color(long.toInt())
            else -> Color.Gray
        }
    } catch (e: Exception) {
        // Any exception from parsing ends here, so composables calling this during drawing get
        // gray instead of a crash.
        Color.Gray
    }
}
