/*
 * Watches a directory tree on a daemon thread and calls onChange when a manifest or image file is
 * created, modified or deleted. The constructor registers every existing directory, start()
 * launches the loop, and close() ends it by closing the watch service so that the blocking take()
 * fails. Directories created later are registered as they appear, and onChange runs on the watcher
 * thread.
 */
package com.draroren.librarian

import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import kotlin.io.path.extension

internal class SkinPreviewWatcher(
    private val root: Path,
    private val onChange: () -> Unit
) : AutoCloseable {
    private val watchService = FileSystems.getDefault().newWatchService()
    private val watchThread = Thread({ runWatcher() }, "skin-preview-watch")

    @Volatile
    private var closed = false

    init {
        try {
            registerRecursively(root)
        } catch (e: Exception) {
            // The service is closed before rethrowing, since a failed constructor leaves no object
            // whose close() could release it.
            watchService.close()
            throw e
        }
        // This must be set before start(), and it keeps the thread from holding the JVM open.
        watchThread.isDaemon = true
    }

    fun start() {
        watchThread.start()
    }

    private fun registerRecursively(start: Path) {
        Files.walk(start).use { walk ->
            walk.filter { Files.isDirectory(it) }.forEach { dir ->
                dir.register(
                    watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE
                )
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun runWatcher() {
        while (!closed) {
            val key: WatchKey = try {
                watchService.take()
            } catch (_: Exception) {
                return
            }

            val watchedDir = key.watchable() as? Path
            var shouldReload = false

            key.pollEvents().forEach { event ->
                val kind = event.kind()
                if (kind == StandardWatchEventKinds.OVERFLOW) return@forEach

                val relative = (event as WatchEvent<Path>).context()
                val changedPath = watchedDir?.resolve(relative)

                // If a new directory was created, register it so future changes under it are detected.
                if (kind == StandardWatchEventKinds.ENTRY_CREATE && changedPath != null && Files.isDirectory(changedPath)) {
                    try {
                        registerRecursively(changedPath)
                    } catch (_: Exception) {
                        // The directory vanished or cannot be walked; keep watching the rest.
                    }
                }

                if (changedPath != null && shouldTriggerReload(changedPath)) {
                    shouldReload = true
                }
            }

            // Without reset the key is not requeued, and this directory would report no more
            // events.
            key.reset()

            // This runs once per key batch, so three image saves reported together give one call.
            if (shouldReload) {
                onChange()
            }
        }
    }

    private fun shouldTriggerReload(path: Path): Boolean {
        // For example, "Manifest.json" passes after lowercasing, "preview_a.png" is excluded,
        // "skin.PNG" matches and "notes.txt" does not.
        val name = path.fileName?.toString()?.lowercase() ?: return false
        if (name == "manifest.json") return true
        if (name.startsWith("preview_")) return false
        return path.extension.lowercase() in setOf("png", "jpg", "jpeg", "webp", "svg")
    }

    override fun close() {
        // This stops the loop at its next check, and closing the service also makes a pending
        // take() throw.
        closed = true
        watchService.close()
    }
}
