/*
 * Three file-system failures under one sealed type. The path-based ones build their message from
 * the path and carry no cause. IOError takes its own message and an optional cause.
 */
package com.draroren.librarian.util

/**
 * File-system failures that the isFileNotFound / isPermissionDenied / isIOError checks recognise.
 */
sealed class FileSystemException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class FileNotFound(path: String) : FileSystemException("File not found: $path")
    class PermissionDenied(path: String) : FileSystemException("Permission denied: $path")
    class IOError(message: String, cause: Throwable? = null) : FileSystemException(message, cause)
}
