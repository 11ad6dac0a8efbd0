package com.draroren.librarian.util

/**
 * Desktop implementation of build information retrieval.
 *
 * Reads the jpackage app version and falls back to `development`
 * when that property is not set.
 */
fun getBuildInfo(): BuildInfo? {
    val installedVersion = System.getProperty("jpackage.app-version")
    // Desktop never returns null; code and timestamp stay zero and every build reports as dev.
    return BuildInfo(
        versionName = installedVersion ?: "development",
        versionCode = 0,
        buildTimestamp = 0L,
        formattedBuildDate = "development",
        isDevBuild = true,
    )
}
