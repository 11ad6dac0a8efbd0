/*
 * Keeps one reusable composable lambda for each fixed piece of the tag filters settings UI: the
 * title text, the back and add icons, the locked-by-admin label and lock icon, the delete icon,
 * the save and cancel button labels, the add dialog's title, the tag field label, the require and
 * ban mode labels, and a sample rendering of TagFiltersContent. Each property is built once, when
 * the object is first accessed, by wrapping a body in composableLambdaInstance with an integer
 * key, so the same instance can be handed over on every recomposition. Every body runs in the same
 * order: decide whether to run, open a trace section if tracing is on, emit its Text or Icon,
 * close the trace section, or else skip its group. Labels come from stringResource by key name,
 * and the lambdas share no state.
 */
package com.draroren.librarian.ui.screens.settings.tagfilters

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.remote.dto.TagFilterDto
import com.draroren.librarian.ui.util.stringResource

/**
 * None of the lambdas capture outside variables, which is what lets each one be held once in this
 * object; the backquoted names are used as they stand.
 */
@Suppress("unused", "UnusedReceiverParameter", "UnusedParameter", "UNCHECKED_CAST")
object `ComposableSingletons$TagFiltersScreenKt` {
    /**
     * Shows the screen title from the "tag_filters_title" key; the false second argument to
     * composableLambdaInstance is its tracked flag.
     */
    internal val `lambda$-1554930499`: Function2<Composer, Int, Unit> =
            composableLambdaInstance(-1554930499, false) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
            if (isTraceInProgress()) {
                // Opens a trace section only while tracing is active, using the same key as the
                // lambda instance; it must be matched by the traceEventEnd call after the content.
                traceEventStart(-1554930499, changed, -1, "com.draroren.librarian.ui.screens.settings.tagfilters.ComposableSingletons\$TagFiltersScreenKt.lambda\$-1554930499.<anonymous> (TagFiltersScreen.kt:101)")
            }
            Text(stringResource("tag_filters_title"))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When the composer decides not to run the body, this keeps what the lambda emitted
            // last time and moves past its group, so the group structure stays balanced.
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>


    internal val `lambda$2063580509`: Function2<Composer, Int, Unit> =
            composableLambdaInstance(2063580509, false) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(2063580509, changed, -1, "com.draroren.librarian.ui.screens.settings.tagfilters.ComposableSingletons\$TagFiltersScreenKt.lambda\$2063580509.<anonymous> (TagFiltersScreen.kt:104)")
            }
            // The auto-mirrored arrow flips in right-to-left layouts; its content description
            // comes from the "back" key.
            Icon(Icons.AutoMirrored.Filled.ArrowBack,
                stringResource("back"))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>


    internal val `lambda$-217877558`: Function2<Composer, Int, Unit> =
            composableLambdaInstance(-217877558, false) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(-217877558, changed, -1, "com.draroren.librarian.ui.screens.settings.tagfilters.ComposableSingletons\$TagFiltersScreenKt.lambda\$-217877558.<anonymous> (TagFiltersScreen.kt:109)")
            }
            // Add icon with a description from "tag_filters_add_cd", so accessibility services
            // have a label for it.
            Icon(Icons.Default.Add, stringResource("tag_filters_add_cd"))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>


    internal val `lambda$1623715052`: Function2<Composer, Int, Unit> =
            composableLambdaInstance(1623715052, false) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(1623715052, changed, -1, "com.draroren.librarian.ui.screens.settings.tagfilters.ComposableSingletons\$TagFiltersScreenKt.lambda\$1623715052.<anonymous> (TagFiltersScreen.kt:177)")
            }
            // Label text for filters locked by an admin; it takes no parameters, so it renders the
            // same everywhere it is used.
            Text(text = stringResource("tag_filters_locked_by_admin"))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>


    internal val `lambda$-549699921`: Function2<Composer, Int, Unit> =
            composableLambdaInstance(-549699921, false) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(-549699921, changed, -1, "com.draroren.librarian.ui.screens.settings.tagfilters.ComposableSingletons\$TagFiltersScreenKt.lambda\$-549699921.<anonymous> (TagFiltersScreen.kt:176)")
            }
            // The content description is null, so accessibility services do not announce the lock
            // icon on its own; the 2.dp padding adds space on every side of the icon.
            Icon(imageVector = Icons.Default.Lock,
                contentDescription =
                    null,
                modifier =
                    Modifier.padding(2.dp))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>


    internal val `lambda$708211424`: Function2<Composer, Int, Unit> =
            composableLambdaInstance(708211424, false) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(708211424, changed, -1, "com.draroren.librarian.ui.screens.settings.tagfilters.ComposableSingletons\$TagFiltersScreenKt.lambda\$708211424.<anonymous> (TagFiltersScreen.kt:181)")
            }
            // Delete icon described by "tag_filters_delete_cd".
            Icon(Icons.Default.Delete, stringResource("tag_filters_delete_cd"))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>


    /**
     * Unlike the lambdas above, this one takes a RowScope receiver first, so it fits a row-shaped
     * content slot such as a button's content; rowScope itself is not used in the body.
     */
    internal val `lambda$1472420374`: Function3<RowScope, Composer, Int, Unit> =
            composableLambdaInstance(1472420374, false) { rowScope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0b00010001 != 0b00010000, changed and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(1472420374, changed, -1, "com.draroren.librarian.ui.screens.settings.tagfilters.ComposableSingletons\$TagFiltersScreenKt.lambda\$1472420374.<anonymous> (TagFiltersScreen.kt:224)")
            }
            // Button label from the "save" key.
            Text(stringResource("save"))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>


    internal val `lambda$-928213036`: Function3<RowScope, Composer, Int, Unit> =
            composableLambdaInstance(-928213036, false) { rowScope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0b00010001 != 0b00010000, changed and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(-928213036, changed, -1, "com.draroren.librarian.ui.screens.settings.tagfilters.ComposableSingletons\$TagFiltersScreenKt.lambda\$-928213036.<anonymous> (TagFiltersScreen.kt:229)")
            }
            // Button label from the "cancel" key, built the same way as the save label.
            Text(stringResource("cancel"))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>


    internal val `lambda$17970607`: Function2<Composer, Int, Unit> =
            composableLambdaInstance(17970607, false) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(17970607, changed, -1, "com.draroren.librarian.ui.screens.settings.tagfilters.ComposableSingletons\$TagFiltersScreenKt.lambda\$17970607.<anonymous> (TagFiltersScreen.kt:198)")
            }
            // Dialog heading from "tag_filters_add_title", styled with the theme's titleLarge
            // typography so it follows the current MaterialTheme.
            Text(stringResource("tag_filters_add_title"),
                style = MaterialTheme.typography.titleLarge)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>


    internal val `lambda$-1375564802`: Function2<Composer, Int, Unit> =
            composableLambdaInstance(-1375564802, false) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(-1375564802, changed, -1, "com.draroren.librarian.ui.screens.settings.tagfilters.ComposableSingletons\$TagFiltersScreenKt.lambda\$-1375564802.<anonymous> (TagFiltersScreen.kt:205)")
            }
            // Label text from "tag_filters_tag_label".
            Text(stringResource("tag_filters_tag_label"))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>


    internal val `lambda$-224296095`: Function2<Composer, Int, Unit> =
            composableLambdaInstance(-224296095, false) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(-224296095, changed, -1, "com.draroren.librarian.ui.screens.settings.tagfilters.ComposableSingletons\$TagFiltersScreenKt.lambda\$-224296095.<anonymous> (TagFiltersScreen.kt:212)")
            }
            // Option text from "tag_filters_mode_require".
            Text(stringResource("tag_filters_mode_require"))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>


    internal val `lambda$-1146086134`: Function2<Composer, Int, Unit> =
            composableLambdaInstance(-1146086134, false) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(-1146086134, changed, -1, "com.draroren.librarian.ui.screens.settings.tagfilters.ComposableSingletons\$TagFiltersScreenKt.lambda\$-1146086134.<anonymous> (TagFiltersScreen.kt:217)")
            }
            // Option text from "tag_filters_mode_ban".
            Text(stringResource("tag_filters_mode_ban"))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>


    /**
     * Renders TagFiltersContent with fixed sample data, so it shows without a live data source.
     */
    internal val `lambda$-296710846`: Function2<Composer, Int, Unit> =
            composableLambdaInstance(-296710846, false) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(-296710846, changed, -1, "com.draroren.librarian.ui.screens.settings.tagfilters.ComposableSingletons\$TagFiltersScreenKt.lambda\$-296710846.<anonymous> (TagFiltersScreen.kt:239)")
            }
            // The sample state holds two TagFilterDto entries, one with "ban" and one with
            // "require" as its fourth argument, and with true and false as its last argument, so
            // both values of each appear in the list.
            var ui =
                    TagFiltersUiState(tags = listOf(TagFilterDto(1,1, "mature", "ban", true), TagFilterDto(2,1, "cozy", "require", false))
                )
            // Every callback is a no-op, so taps change nothing, and a fresh SnackbarHostState is
            // created on each run of this body.
            TagFiltersContent(ui = ui,
                onBack = { }, onAdd = { }, onToggleEnabled = { }, snackbarHostState = SnackbarHostState())
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>
}
