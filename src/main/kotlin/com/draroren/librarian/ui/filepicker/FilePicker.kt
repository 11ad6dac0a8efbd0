package com.draroren.librarian.ui.filepicker

/**
 * ## FilePicker
 * Interface for platform-specific file selection and persistence features.
 *
 * Implementations are provided per platform via [createFilePicker].
 */
interface FilePicker {
    /**
     * Opens a system picker for selecting a file.
     *
     * @param mimeTypes Allowed MIME types. The desktop implementation ignores them.
     * @param onFileSelected Callback invoked with the file URI/path and bytes.
     */
    fun openFilePicker(mimeTypes: Array<out String>, onFileSelected: (fileUri: String, byteArray: ByteArray) -> Unit)

    /**
     * Opens the device camera (or a camera-like picker) to capture an image.
     *
     * @param onImageCaptured Callback invoked with the image URI/path and bytes.
     */
    fun openCamera(onImageCaptured: (imageUri: String, imageBytes: ByteArray) -> Unit)

    /**
     * Saves bytes to the device storage.
     *
     * @param fileName Suggested file name.
     * @param mimeType MIME type for the file content.
     * @param data File bytes to write.
     * @param onFileSaved Callback invoked with the saved file URI/path.
     */
    fun saveFile(
        fileName: String,
        mimeType: String,
        data: ByteArray,
        onFileSaved: (savedFileUri: String) -> Unit
    )

    /**
     * Opens a system picker for selecting a directory.
     *
     * @param onDirectorySelected Callback invoked with the directory URI/path.
     */
    fun openDirectoryPicker(onDirectorySelected: (directoryUri: String) -> Unit)

    /**
     * Checks whether the app currently has permission to access a file or directory path.
     *
     * @param path File or directory path to validate.
     * @return `true` if access is granted, `false` otherwise.
     */
    fun hasPermission(path: String): Boolean

    /**
     * Opens a directory in the platform's file manager/app when supported.
     *
     * @param path Directory path to open.
     */
    fun openDirectory(path: String)
}
