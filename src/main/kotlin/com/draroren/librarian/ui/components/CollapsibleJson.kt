/*
 * Renders a JSON string as an indented, colored, monospace tree whose objects and arrays fold and
 * unfold when their header row is tapped. CollapsibleJsonView parses the text with a small
 * recursive-descent parser, then JsonNodeView sends each node to an object, array or leaf
 * composable, and the object and array views call back into it with depth + 1. Depth sets the
 * indentation at 16 dp per level and the starting fold state. The parser keeps going past
 * malformed pieces and returns partial or raw nodes, and any exception turns the whole trimmed
 * text into one raw leaf.
 */
package com.draroren.librarian.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CollapsibleJsonView(
    jsonString: String,
    modifier: Modifier = Modifier
) {
    // Keyed on jsonString, so parsing runs again only when the text changes, not on recomposition
    // or when a node is folded.
    val node = remember(jsonString) { parseJson(jsonString.trim()) }
    // Horizontal scrolling lets long lines run past the view width instead of being squeezed into
    // it.
    Column(
        modifier = modifier.horizontalScroll(rememberScrollState())
    ) {
        JsonNodeView(node, 0)
    }
}

@Composable
private fun JsonNodeView(
    node: JsonNode,
    depth: Int,
    keyLabel: String? = null
) {
    // Each leaf type gets its own theme color. Strings are wrapped in quotes again, but their
    // escapes are not re-encoded, so a parsed newline shows as a real line break.
    when (node) {
        is JsonNode.ObjectNode -> CollapsibleObjectView(node, depth, keyLabel)
        is JsonNode.ArrayNode -> CollapsibleArrayView(node, depth, keyLabel)
        is JsonNode.StringValue -> {
            JsonLeafView(keyLabel, "\"${node.value}\"", MaterialTheme.colorScheme.tertiary, depth)
        }
        is JsonNode.NumberValue -> {
            JsonLeafView(keyLabel, node.value, MaterialTheme.colorScheme.primary, depth)
        }
        is JsonNode.BooleanValue -> {
            JsonLeafView(keyLabel, node.value.toString(), MaterialTheme.colorScheme.secondary, depth)
        }
        is JsonNode.NullValue -> {
            JsonLeafView(keyLabel, "null", MaterialTheme.colorScheme.onSurfaceVariant, depth)
        }
        is JsonNode.RawValue -> {
            JsonLeafView(keyLabel, node.value, MaterialTheme.colorScheme.onSurface, depth)
        }
    }
}

@Composable
private fun CollapsibleObjectView(node: JsonNode.ObjectNode, depth: Int, keyLabel: String?) {
    // Starts open only at depth 0 and 1, so the root and its direct children are open and
    // grandchildren start folded. The state belongs to this call site and survives recomposition.
    var expanded by remember { mutableStateOf(depth < 2) }
    val indent = (depth * 16)

    // An empty object is drawn as a plain "{}" leaf with no arrow and no toggle.
    if (node.entries.isEmpty()) {
        JsonLeafView(keyLabel, "{}", MaterialTheme.colorScheme.onSurface, depth)
        return
    }

    Row(
        modifier = Modifier
            .clickable { expanded = !expanded }
            .padding(start = indent.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = if (expanded) Icons.Default.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = if (expanded) "Collapse" else "Expand",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = buildAnnotatedString {
                if (keyLabel != null) {
                    withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) {
                        append("\"$keyLabel\"")
                    }
                    append(": ")
                }
                withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface)) {
                    if (expanded) {
                        append("{")
                    } else {
                        // A folded header shows the size, so an object with three entries reads "{
                        // ... } (3 keys)".
                        append("{ ... } (${node.entries.size} keys)")
                    }
                }
            },
            fontFamily = FontFamily.Monospace,
            fontSize = 13.sp
        )
    }

    AnimatedVisibility(visible = expanded) {
        Column {
            node.entries.forEach { (key, value) ->
                JsonNodeView(value, depth + 1, key)
            }
            // The closing brace uses the same indent + 24 padding as leaves, so it lines up with
            // text placed after the 24 dp arrow icon.
            Text(
                text = "}",
                modifier = Modifier.padding(start = (indent + 24).dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp
            )
        }
    }
}

@Composable
private fun CollapsibleArrayView(node: JsonNode.ArrayNode, depth: Int, keyLabel: String?) {
    var expanded by remember { mutableStateOf(depth < 2) }
    val indent = (depth * 16)

    // An empty array is drawn as a plain "[]" leaf with no toggle.
    if (node.items.isEmpty()) {
        JsonLeafView(keyLabel, "[]", MaterialTheme.colorScheme.onSurface, depth)
        return
    }

    Row(
        modifier = Modifier
            .clickable { expanded = !expanded }
            .padding(start = indent.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = if (expanded) Icons.Default.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = if (expanded) "Collapse" else "Expand",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = buildAnnotatedString {
                if (keyLabel != null) {
                    withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) {
                        append("\"$keyLabel\"")
                    }
                    append(": ")
                }
                withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface)) {
                    if (expanded) {
                        append("[")
                    } else {
                        append("[ ... ] (${node.items.size} items)")
                    }
                }
            },
            fontFamily = FontFamily.Monospace,
            fontSize = 13.sp
        )
    }

    AnimatedVisibility(visible = expanded) {
        Column {
            // Indexes serve as key labels, so elements show as "0": …, "1": …, quoted the same way
            // as object keys.
            node.items.forEachIndexed { index, item ->
                JsonNodeView(item, depth + 1, index.toString())
            }
            Text(
                text = "]",
                modifier = Modifier.padding(start = (indent + 24).dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp
            )
        }
    }
}

@Composable
private fun JsonLeafView(
    keyLabel: String?,
    valueText: String,
    valueColor: Color,
    depth: Int
) {
    // A leaf at depth d starts at d*16 + 24 dp, which is 16 dp past where its parent header's text
    // begins after the icon.
    val indent = (depth * 16)
    Text(
        text = buildAnnotatedString {
            if (keyLabel != null) {
                withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) {
                    append("\"$keyLabel\"")
                }
                append(": ")
            }
            withStyle(SpanStyle(color = valueColor)) {
                append(valueText)
            }
        },
        modifier = Modifier.padding(start = (indent + 24).dp, top = 1.dp, bottom = 1.dp),
        fontFamily = FontFamily.Monospace,
        fontSize = 13.sp
    )
}

// --- Simple JSON parser (no external deps) ---

private fun parseJson(input: String): JsonNode {
    // Blank input becomes an empty raw leaf instead of being parsed.
    if (input.isBlank()) return JsonNode.RawValue("")
    val trimmed = input.trim()
    // Only the first value is read and anything after it is ignored, so "1 2" shows as the number
    // 1.
    return try {
        val parser = JsonParser(trimmed)
        parser.parseValue()
    } catch (e: Exception) {
        JsonNode.RawValue(trimmed)
    }
}

private class JsonParser(private val input: String) {
    /**
     * pos is the cursor shared by all methods. Each method reads from pos and leaves it just past
     * what it consumed.
     */
    private var pos = 0

    fun parseValue(): JsonNode {
        skipWhitespace()
        if (pos >= input.length) return JsonNode.RawValue("")
        // Any other first character is taken as a number, so bare text like abc becomes
        // NumberValue("abc").
        return when (input[pos]) {
            '{' -> parseObject()
            '[' -> parseArray()
            '"' -> JsonNode.StringValue(parseString())
            't', 'f' -> parseBoolean()
            'n' -> parseNull()
            else -> parseNumber()
        }
    }

    private fun parseObject(): JsonNode {
        pos++ // skip {
        val entries = mutableListOf<Pair<String, JsonNode>>()
        skipWhitespace()
        // Checks for an empty object before the loop, because the loop always tries to read a key.
        if (pos < input.length && input[pos] == '}') {
            pos++
            return JsonNode.ObjectNode(entries)
        }
        while (true) {
            skipWhitespace()
            val key = parseString()
            skipWhitespace()
            // expect moves past the colon only if it is there, so a missing colon does not stop
            // parsing.
            expect(':')
            val value = parseValue()
            entries.add(key to value)
            skipWhitespace()
            // If input ends before '}', or an unexpected character follows a value, the entries
            // read so far are returned and pos stays on that character.
            if (pos >= input.length) break
            when (input[pos]) {
                ',' -> pos++
                '}' -> { pos++; return JsonNode.ObjectNode(entries) }
                else -> break
            }
        }
        return JsonNode.ObjectNode(entries)
    }

    private fun parseArray(): JsonNode {
        pos++ // skip [
        val items = mutableListOf<JsonNode>()
        skipWhitespace()
        if (pos < input.length && input[pos] == ']') {
            pos++
            return JsonNode.ArrayNode(items)
        }
        while (true) {
            // A trailing comma, as in "[1,]", makes parseValue fall through to parseNumber at ']'.
            // That reads nothing and adds an empty NumberValue before the array closes.
            items.add(parseValue())
            skipWhitespace()
            if (pos >= input.length) break
            when (input[pos]) {
                ',' -> pos++
                ']' -> { pos++; return JsonNode.ArrayNode(items) }
                else -> break
            }
        }
        return JsonNode.ArrayNode(items)
    }

    private fun parseString(): String {
        expect('"')
        val sb = StringBuilder()
        // Reads until an unescaped quote or the end of input. Each branch leaves pos on the last
        // character it used, and pos++ at the bottom of the loop moves past it.
        while (pos < input.length && input[pos] != '"') {
            if (input[pos] == '\\') {
                // A backslash at the very end of the input reads as an escaped quote, because
                // getOrElse falls back to '"'.
                pos++
                when (input.getOrElse(pos) { '"' }) {
                    '"' -> sb.append('"')
                    '\\' -> sb.append('\\')
                    'n' -> sb.append('\n')
                    'r' -> sb.append('\r')
                    't' -> sb.append('\t')
                    '/' -> sb.append('/')
                    'u' -> {
                        if (pos + 4 < input.length) {
                            val hex = input.substring(pos + 1, pos + 5)
                            sb.append(hex.toInt(16).toChar())
                            pos += 4
                        }
                    }
                    else -> sb.append(input[pos])
                }
            } else {
                sb.append(input[pos])
            }
            pos++
        }
        // An unterminated string returns what was collected, since the loop stopped at the end of
        // input.
        if (pos < input.length) pos++ // skip closing "
        return sb.toString()
    }

    private fun parseBoolean(): JsonNode {
        // startsWith with an offset checks the literal in place without copying a substring.
        return if (input.startsWith("true", pos)) {
            pos += 4
            JsonNode.BooleanValue(true)
        } else if (input.startsWith("false", pos)) {
            pos += 5
            JsonNode.BooleanValue(false)
        } else {
            // A word that is neither true nor false, such as "tru", moves past one character and
            // becomes a raw "?".
            pos += 1
            JsonNode.RawValue("?")
        }
    }

    private fun parseNull(): JsonNode {
        if (input.startsWith("null", pos)) {
            pos += 4
            return JsonNode.NullValue
        }
        // Anything starting with 'n' that is not null moves past one character and becomes a raw
        // "?".
        pos += 1
        return JsonNode.RawValue("?")
    }

    private fun parseNumber(): JsonNode {
        val start = pos
        // Reads up to the next comma, closing bracket or whitespace without checking the format,
        // so text like "1e5" or "-" is kept exactly as written.
        while (pos < input.length && input[pos] !in ",}] \t\n\r") {
            pos++
        }
        return JsonNode.NumberValue(input.substring(start, pos))
    }

    private fun skipWhitespace() {
        // Called before each token so that spaces and newlines between JSON elements are skipped.
        while (pos < input.length && input[pos].isWhitespace()) pos++
    }

    private fun expect(char: Char) {
        // Does nothing if the character is absent. Callers rely on this to accept slightly
        // malformed input.
        if (pos < input.length && input[pos] == char) pos++
    }
}
