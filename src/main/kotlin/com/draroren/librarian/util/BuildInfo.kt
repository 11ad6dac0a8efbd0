package com.draroren.librarian.util

/**
 * Build information for diagnostics.
 *
 * Provides build metadata including:
 * - Version name and code
 * - Build timestamp
 * - Dev/release flag
 * - Human-readable formatted build date
 * - Optional git commit hash
 */
data class BuildInfo(
    val versionName: String,
    val versionCode: Int,
    val buildTimestamp: Long,
    val formattedBuildDate: String,
    val isDevBuild: Boolean,
    val gitCommitHash: String? = null,
)
