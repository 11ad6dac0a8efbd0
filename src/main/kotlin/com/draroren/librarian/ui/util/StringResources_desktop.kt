/*
 * Looks up text by string id through DesktopStringResources, in composable and plain forms, and
 * fills in format arguments with String.format, falling back to the raw template when formatting
 * throws.
 */
package com.draroren.librarian.ui.util

import androidx.compose.runtime.Composable

@Composable
fun stringResource(id: String): String {
    return DesktopStringResources.getString(id)
}

@Composable
fun stringResource(id: String, vararg formatArgs: Any): String {
    val template = DesktopStringResources.getString(id)
    return try {
        String.format(template, *formatArgs)
    } catch (_: Exception) {
        // If formatting fails, return the template
        template
    }
}

fun getString(id: String): String {
    return DesktopStringResources.getString(id)
}

fun getString(id: String, vararg formatArgs: Any): String {
    val template = DesktopStringResources.getString(id)
    return try {
        // An argument that doesn't match its placeholder, such as a String passed for %d, throws
        // IllegalFormatConversionException here.
        String.format(template, *formatArgs)
    } catch (_: Exception) {
        // If formatting fails, return the template
        template
    }
}
