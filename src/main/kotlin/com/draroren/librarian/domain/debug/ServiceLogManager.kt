/*
 * Appends timestamped diagnostic lines to a log file under the user's home directory and keeps
 * that file bounded by app runs. Every write goes through appendLine, which resolves the file,
 * appends one entry and then trims the file so that no more than MAX_APP_RUNS marker lines written
 * by startAppRun remain. Write failures are reported through Napier rather than thrown.
 */
package com.draroren.librarian.domain.debug

import io.github.aakira.napier.Napier
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A singleton to manage writing diagnostic logs to a file for debugging
 * background processes.
 */
object ServiceLogManager {
    private const val LOG_FILE_NAME = "service_heartbeat.log"
    private const val APP_RUN_MARKER = "[APP_RUN]"
    private const val MAX_APP_RUNS = 5
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    private fun getLogFile(): File {
        val userHome = System.getProperty("user.home")
        val logDir = File(userHome, ".librarian/logs")
        if (!logDir.exists()) {
            logDir.mkdirs()
        }
        return File(logDir, LOG_FILE_NAME)
    }

    fun log(tag: String, message: String) {
        appendLine(tag, message)
    }

    fun startAppRun(tag: String, message: String) {
        appendLine(tag, "$APP_RUN_MARKER $message")
    }

    /** Writes the content between BEGIN and END lines carrying the title. */
    fun dumpGroupToLog(tag: String, title: String, content: String) {
        // Only the BEGIN line carries the timestamp and tag, and the content and END lines follow
        // as plain lines in the same entry.
        appendLine(tag, "BEGIN $title\n$content\nEND $title")
    }

    private fun appendLine(tag: String, message: String) {
        val file = getLogFile()
        val timestamp = dateFormat.format(Date())
        val logLine = "[$timestamp] [$tag] $message\n"

        try {
            FileOutputStream(file, true).use { fos ->
                fos.write(logLine.toByteArray())
            }
            // Trimming runs after every append and rereads the whole file each time.
            trimToRecentAppRuns(file)
        } catch (e: Exception) {
            Napier.e("Failed to write to service log", e, "ServiceLogManager")
        }
    }

    /** Keeps only the lines from the last [MAX_APP_RUNS] app-run markers onward. */
    private fun trimToRecentAppRuns(file: File) {
        val lines = file.readLines()
        val markerIndexes = lines.mapIndexedNotNull { index, line ->
            index.takeIf { line.contains(APP_RUN_MARKER) }
        }
        if (markerIndexes.size <= MAX_APP_RUNS) return

        val keepFrom = markerIndexes[markerIndexes.size - MAX_APP_RUNS]
        file.writeText(lines.drop(keepFrom).joinToString("\n", postfix = "\n"))
    }

    fun getLogContent(): String {
        val file = getLogFile()
        return if (file.exists()) {
            try {
                file.readText()
            } catch (e: Exception) {
                "Error reading log: ${e.message}"
            }
        } else {
            "Log file empty"
        }
    }

    fun clearLog() {
        val file = getLogFile()
        if (file.exists()) {
            file.delete()
        }
    }

    fun getLogFilePath(): String? = getLogFile().absolutePath
}
