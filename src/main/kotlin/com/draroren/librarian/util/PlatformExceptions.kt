/*
 * Sorts any Throwable into kinds of file-system failure, first by FileSystemException subtype,
 * then by substrings of its class name and message.
 */
package com.draroren.librarian.util

fun Throwable.isFileNotFound(): Boolean {
    // Check for common file-not-found exceptions
    return when {
        this is FileSystemException.FileNotFound -> true
        this::class.simpleName?.contains("FileNotFound", ignoreCase = true) == true -> true
        this::class.simpleName?.contains("NoSuchFile", ignoreCase = true) == true -> true
        // Any message containing "not found", in any case, matches whatever the exception type.
        message?.contains("not found", ignoreCase = true) == true -> true
        message?.contains("no such file", ignoreCase = true) == true -> true
        else -> false
    }
}

fun Throwable.isPermissionDenied(): Boolean {
    return when {
        this is FileSystemException.PermissionDenied -> true
        this::class.simpleName?.contains("SecurityException", ignoreCase = true) == true -> true
        this::class.simpleName?.contains("AccessDenied", ignoreCase = true) == true -> true
        message?.contains("permission denied", ignoreCase = true) == true -> true
        message?.contains("access denied", ignoreCase = true) == true -> true
        else -> false
    }
}

fun Throwable.isIOError(): Boolean {
    return when {
        this is FileSystemException.IOError -> true
        // The name check also matches names such as UncheckedIOException, but not
        // FileNotFoundException.
        this::class.simpleName?.contains("IOException", ignoreCase = true) == true -> true
        message?.contains("I/O error", ignoreCase = true) == true -> true
        else -> false
    }
}
