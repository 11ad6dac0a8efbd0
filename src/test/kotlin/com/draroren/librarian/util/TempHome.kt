package com.draroren.librarian.util

import java.io.File
import java.nio.file.Files

/**
 * Runs [block] with user.home pointing at a fresh temporary folder, where the app keeps its data. The folder is
 * removed when the test JVM ends: view-model flows started by a test may still read its database afterwards.
 */
internal fun <T> withTempHome(block: (File) -> T): T {
    val saved = System.getProperty("user.home")
    val home = Files.createTempDirectory("librarian-home").toFile()
    System.setProperty("user.home", home.absolutePath)
    try {
        return block(home)
    } finally {
        System.setProperty("user.home", saved)
        Runtime.getRuntime().addShutdownHook(Thread { home.deleteRecursively() })
    }
}
