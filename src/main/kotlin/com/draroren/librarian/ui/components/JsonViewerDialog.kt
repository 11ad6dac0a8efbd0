/*
 * Turns raw JSON text into indented, syntax-colored lines and shows them in a full-screen dialog.
 * prettyPrintJson rebuilds the text one character at a time, formatJsonLines splits the result on
 * newlines, and colorizeLine colors each line by matching tokenRegex. JsonViewerDialog loads and
 * formats the file on a background dispatcher, then passes its two state values to the stateless
 * JsonViewerDialogContent. That composable shows an error, a spinner, or a lazily composed list of
 * lines, depending on that state.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.draroren.librarian.ui.theme.LibrarianTheme
import com.draroren.librarian.ui.util.readFileText
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Token colors used by colorizeLine; colorBrace and colorDefault hold the same value, so
 * punctuation looks like untokenized text.
 */
private val colorKey = Color(0xFF9CDCFE)
private val colorString = Color(0xFFCE9178)
private val colorNumber = Color(0xFFB5CEA8)
private val colorKeyword = Color(0xFF569CD6)
private val colorBrace = Color(0xFFD4D4D4)
private val colorDefault = Color(0xFFD4D4D4)

/**
 * Alternatives are tried left to right, so a string followed by a colon is taken as a key before
 * the plain-string branch can claim it. The key match also covers the whitespace and colon, which
 * therefore take the key color. In strings, \\. consumes each escaped character, so \" does not
 * end the string.
 */
private val tokenRegex = Regex(
    """("(?:[^"\\]|\\.)*")\s*:""" +
        """|("(?:[^"\\]|\\.)*")""" +
        """|(true|false|null)""" +
        """|(-?\d+(?:\.\d+)?(?:[eE][+-]?\d+)?)""" +
        """|([{}\[\],])"""
)

/**
 * Doesn't validate the JSON: it drops whitespace outside strings and breaks lines after openers,
 * commas and before closers. For example, {"a":[1,2]} becomes six lines: {, "a": [, 1,, 2, ], },
 * indented 0, 1, 2, 2, 1 and 0 levels.
 */
private fun prettyPrintJson(raw: String): String {
    val sb = StringBuilder()
    var indent = 0
    val src = raw.trim()
    var i = 0

    // Two spaces per depth level; a depth of zero adds nothing.
    fun appendIndent() {
        repeat(indent) { sb.append("  ") }
    }

    while (i < src.length) {
        when (val c = src[i]) {
            '"' -> {
                // Strings are copied verbatim, so commas, colons and brackets inside them cause no
                // formatting; an unterminated string is copied to the end of the input.
                sb.append(c)
                i++
                while (i < src.length) {
                    val sc = src[i]
                    sb.append(sc)
                    when {
                        // Leaves i on the closing quote; the shared increment at the bottom of the
                        // outer loop steps past it.
                        sc == '"' -> { break }
                        // Copies the escaped character too, so an escaped quote is not taken as
                        // the closing one.
                        sc == '\\' -> {
                            i++
                            if (i < src.length) sb.append(src[i])
                        }
                    }
                    i++
                }
            }
            ',' -> { sb.append(c); sb.append('\n'); appendIndent() }
            ':' -> sb.append(": ")
            '[', '{' -> {
                sb.append(c)
                // Looks past whitespace to the next real character, so {} and [ ] stay on one line
                // without raising the depth; an opener at the very end of the input doesn't raise
                // it either.
                var j = i + 1
                while (j < src.length && src[j].isWhitespace()) j++
                val nextChar = src.getOrNull(j)
                if (nextChar != null && nextChar != '}' && nextChar != ']') {
                    indent++
                    sb.append('\n'); appendIndent()
                }
            }
            ']', '}' -> {
                // The last non-whitespace character already written tells whether this closer
                // directly follows its own opener.
                val prevNonWs = sb.trimEnd()
                val lastChar = prevNonWs.lastOrNull()
                // An empty container never raised the indent, so it must not lower it either
                if (lastChar != null && lastChar != '{' && lastChar != '[') {
                    // Extra closers can't push the depth below zero, so later openers still start
                    // from zero.
                    indent = (indent - 1).coerceAtLeast(0)
                    sb.append('\n'); appendIndent()
                }
                sb.append(c)
            }
            else -> if (!c.isWhitespace()) sb.append(c)
        }
        // Shared by every branch; the string branch relies on it to move past the closing quote.
        i++
    }
    return sb.toString()
}

/**
 * Every character of the line is appended exactly once: text between matches gets the default
 * color. For example, the line   "a": 1, gives indent spaces (default), "a": (key), a space
 * (default), 1 (number), and a comma (brace).
 */
private fun colorizeLine(line: String): AnnotatedString = buildAnnotatedString {
    if (line.isEmpty()) return@buildAnnotatedString

    var last = 0

    tokenRegex.findAll(line).forEach { match ->
        if (match.range.first > last) {
            withStyle(SpanStyle(color = colorDefault)) {
                append(line.substring(last, match.range.first))
            }
        }
        // Groups that didn't take part in the match come back as empty strings. Captured strings
        // keep their quotes, so even an empty JSON string "" is non-empty here.
        val (key, str, boolVal, num, brace) = match.destructured
        val color = when {
            key.isNotEmpty()     -> colorKey
            str.isNotEmpty()     -> colorString
            boolVal.isNotEmpty() -> colorKeyword
            num.isNotEmpty()     -> colorNumber
            brace.isNotEmpty()   -> colorBrace
            else                 -> colorDefault
        }
        withStyle(SpanStyle(color = color)) {
            append(match.value)
        }
        // range.last is inclusive, so the next gap starts one past it.
        last = match.range.last + 1
    }

    // Trailing text after the last token, if any, keeps the default color.
    if (last < line.length) {
        withStyle(SpanStyle(color = colorDefault)) {
            append(line.substring(last))
        }
    }
}

/**
 * Gives one AnnotatedString per display line; the preview calls it directly with literal text.
 */
internal fun formatJsonLines(raw: String): List<AnnotatedString> =
    prettyPrintJson(raw).split('\n').map(::colorizeLine)

// Reads the file and formats it; an unreadable file gives null.
private fun loadJsonContent(path: String): List<AnnotatedString>? = readFileText(path)?.let(::formatJsonLines)

/**
 * Public entry point: owns the loading state and hands rendering to JsonViewerDialogContent.
 */
@Composable
fun JsonViewerDialog(
    fileName: String,
    path: String?,
    onDismiss: () -> Unit
) {
    // Both values are keyed on path, so a new path resets them to "loading" and the effect below
    // runs again for it.
    var lines by remember(path) { mutableStateOf<List<AnnotatedString>?>(null) }
    var loadFailed by remember(path) { mutableStateOf(false) }

    LaunchedEffect(path) {
        val content = if (path != null) {
            // Reading and formatting run on Dispatchers.Default, keeping large files off the main
            // thread.
            withContext(Dispatchers.Default) { loadJsonContent(path) }
        } else null
        // A null path and an unreadable file end the same way; exactly one of the two state values
        // changes.
        if (content == null) loadFailed = true else lines = content
    }

    JsonViewerDialogContent(
        fileName = fileName,
        lines = lines,
        loadFailed = loadFailed,
        onDismiss = onDismiss
    )
}

/**
 * Stateless, so it can be previewed with fixed lines. usePlatformDefaultWidth = false lets
 * fillMaxSize cover the whole window instead of the platform's dialog width.
 */
@Composable
internal fun JsonViewerDialogContent(
    fileName: String,
    lines: List<AnnotatedString>?,
    loadFailed: Boolean,
    onDismiss: () -> Unit
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF1E1E1E))
                .pointerInput(Unit) { detectTapGestures { onDismiss() } }
        ) {
            // Swallows taps so they don't reach the dismissing background
            Column(modifier = Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { } }) {
                // Top bar
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF2D2D2D))
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = fileName,
                        modifier = Modifier.align(Alignment.CenterStart),
                        color = Color.White,
                        style = MaterialTheme.typography.titleSmall
                    )
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.align(Alignment.CenterEnd)
                    ) {
                        Icon(Icons.Default.Close, contentDescription = null, tint = Color.White)
                    }
                }

                // Content area
                when {
                    // Checked first, so a failed load never leaves the spinner showing.
                    loadFailed -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = stringResource("file_viewer_load_error"),
                                modifier = Modifier.padding(16.dp),
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                    // Null lines with no failure means the load is still running.
                    lines == null -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(color = Color.White)
                        }
                    }
                    else -> {
                        // Only visible lines are composed, so long files don't build a Text for
                        // every line at once.
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            items(lines) { line ->
                                Text(text = line, fontFamily = FontFamily.Monospace)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Feeds inline JSON through formatJsonLines, skipping file loading.
 */
@Preview
@Composable
private fun JsonViewerDialogPreview() {
    LibrarianTheme {
        JsonViewerDialogContent(
            fileName = "data.json",
            lines = formatJsonLines("""{"name":"Librarian","version":2,"features":["offline","open-source"],"stable":true}"""),
            loadFailed = false,
            onDismiss = {}
        )
    }
}
