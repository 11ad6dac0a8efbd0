/*
 * Encodes a Drive source as a prefixed string id and parses it back, so output from file() and
 * folder() round-trips through parse().
 */
package com.draroren.librarian.domain.backend.drive

object DriveBookSourceCodec {
    private const val FILE_PREFIX = "file:"
    private const val FOLDER_PREFIX = "folder:"

    fun file(remotePath: String): String = FILE_PREFIX + remotePath

    fun folder(remotePath: String): String = FOLDER_PREFIX + remotePath

    /**
     * removePrefix strips one prefix only: file("folder:x") gives "file:folder:x", which parses
     * back to File with path "folder:x".
     */
    fun parse(sourceRemoteId: String): DriveBookSource {
        return when {
            sourceRemoteId.startsWith(FILE_PREFIX) ->
                DriveBookSource(DriveBookSourceKind.File, sourceRemoteId.removePrefix(FILE_PREFIX))
            sourceRemoteId.startsWith(FOLDER_PREFIX) ->
                DriveBookSource(DriveBookSourceKind.Folder, sourceRemoteId.removePrefix(FOLDER_PREFIX))
            // Ids without a known prefix are treated as file paths.
            else -> DriveBookSource(DriveBookSourceKind.File, sourceRemoteId)
        }
    }
}
