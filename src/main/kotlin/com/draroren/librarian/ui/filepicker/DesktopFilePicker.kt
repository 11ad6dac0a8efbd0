package com.draroren.librarian.ui.filepicker

import java.awt.Desktop
import java.io.File
import java.io.IOException
import javax.swing.JFileChooser

/**
 * ## DesktopFilePicker
 * Desktop-specific implementation of [FilePicker] using `JFileChooser`.
 */
class DesktopFilePicker : FilePicker {

    /**
     * Opens a Swing file chooser and returns the selected file’s URI and bytes.
     *
     * @param mimeTypes Ignored on desktop.
     * @param onFileSelected Callback invoked with the selected file URI and bytes.
     */
    override fun openFilePicker(mimeTypes: Array<out String>, onFileSelected: (String, ByteArray) -> Unit) {
        var selection: Pair<String, ByteArray>? = null
        try {
            val fileChooser = JFileChooser()
            fileChooser.dialogTitle = "Open File"
            fileChooser.fileSelectionMode = JFileChooser.FILES_ONLY
            fileChooser.isAcceptAllFileFilterUsed = true

            // The dialog is modal, so this call returns only after the user closes it. A null
            // parent means the dialog has no owner window.
            val result = fileChooser.showOpenDialog(null)
            // If the user cancels or an error occurs, the callback is never invoked, so the caller
            // gets no signal.
            if (result == JFileChooser.APPROVE_OPTION) {
                val selectedFile = fileChooser.selectedFile
                val fileUri = selectedFile.toURI().toString()
                // The whole file is read into memory. A read failure is swallowed below, and the
                // callback is skipped.
                val fileBytes = selectedFile.readBytes()
                selection = fileUri to fileBytes
            }
        } catch (_: Exception) {
            // Failures are silently ignored
        }
        // The callback runs outside the try, so any exception it throws reaches the caller.
        selection?.let { (uri, bytes) -> onFileSelected(uri, bytes) }
    }

    /**
     * Desktop fallback for camera capture; opens a generic file picker.
     *
     * @param onImageCaptured Callback invoked with the selected file URI and bytes.
     */
    override fun openCamera(onImageCaptured: (String, ByteArray) -> Unit) {
        // For desktop, camera capture is replaced with a file picker
        openFilePicker(arrayOf("image/*"), onImageCaptured)
    }

    /**
     * Saves data to a user-selected location in the filesystem.
     *
     * @param fileName Suggested name for the save dialog.
     * @param mimeType Ignored on desktop.
     * @param data Bytes to write.
     * @param onFileSaved Callback invoked with the saved file URI.
     * @throws IOException if the chosen file cannot be written.
     */
    override fun saveFile(
        fileName: String,
        mimeType: String,
        data: ByteArray,
        onFileSaved: (String) -> Unit
    ) {
        var savedUri: String? = null
        try {
            val fileChooser = JFileChooser()
            fileChooser.dialogTitle = "Save File"
            // Pre-fills the dialog with the suggested name. The mimeType argument plays no part in
            // this.
            fileChooser.selectedFile = File(fileName)

            val result = fileChooser.showSaveDialog(null)
            if (result == JFileChooser.APPROVE_OPTION) {
                val fileToSave = fileChooser.selectedFile
                // An existing file at the chosen path is overwritten without a confirmation
                // prompt.
                fileToSave.writeBytes(data)
                // Set only after the write succeeds, so the returned URI always names a
                // written file.
                savedUri = fileToSave.toURI().toString()
            }
        } catch (e: IOException) {
            // A file that cannot be written reaches the caller, so a failed save is not lost
            // unseen.
            throw e
        } catch (_: Exception) {
            // Other failures are silently ignored
        }
        // The callback runs outside the try, so any exception it throws reaches the caller.
        savedUri?.let(onFileSaved)
    }

    /**
     * Opens a directory picker using Swing’s JFileChooser.
     *
     * @param onDirectorySelected Callback invoked with the selected directory path.
     */
    override fun openDirectoryPicker(onDirectorySelected: (String) -> Unit) {
        var selectedPath: String? = null
        try {
            val fileChooser = JFileChooser()
            fileChooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            fileChooser.dialogTitle = "Select Directory"
            fileChooser.isAcceptAllFileFilterUsed = false

            val result = fileChooser.showOpenDialog(null)
            if (result == JFileChooser.APPROVE_OPTION) {
                val selectedDirectory = fileChooser.selectedFile
                // Returns a plain absolute path, not a URI as the file methods do.
                selectedPath = selectedDirectory.absolutePath
            }
        } catch (_: Exception) {
            // Failures are silently ignored
        }
        // The callback runs outside the try, so any exception it throws reaches the caller.
        selectedPath?.let(onDirectorySelected)
    }

    /**
     * Checks if the app can access a file or directory path on the desktop filesystem.
     *
     * @param path File or directory path to validate.
     * @return `true` if the path exists and is readable.
     */
    override fun hasPermission(path: String): Boolean {
        return try {
            val file = File(path)
            // Checks only existence and read access, not write access.
            file.exists() && file.canRead()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Opens a directory in the desktop file manager (best-effort).
     *
     * @param path Directory path to open.
     */
    override fun openDirectory(path: String) {
        try {
            val file = File(path)
            // When the path is missing or Desktop is unsupported, this does nothing.
            if (file.exists() && Desktop.isDesktopSupported()) {
                val desktop = Desktop.getDesktop()
                desktop.open(file)
            }
        } catch (_: Exception) {
            // Failures are silently ignored
        }
    }
}
