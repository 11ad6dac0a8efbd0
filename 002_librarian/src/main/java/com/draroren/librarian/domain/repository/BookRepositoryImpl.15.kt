package com.draroren.librarian.domain.repository

import com.draroren.librarian.domain.local.LibraryDuplicateMerger
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class BookRepositoryImpl(
    private val localSource: BookLocalDataSource,
    private val remoteSource: BookRemoteDataSource,
    private val fileOperations: PlatformFileOperations,
    private val syncLibraryMutex: Mutex,
    private val duplicateMerger: LibraryDuplicateMerger,
) : BookRepository {

    companion object

    override suspend fun syncLibrary(): Result<List<Int>> =
        withContext(Dispatchers.Default) {
            val libraryRoot = fileOperations.getLibraryRoot()
            // A missing root or no path access returns an empty success, not a failure.
            if (libraryRoot.isNullOrBlank() || !fileOperations.canValidatePaths()) {
                // No library selected yet, or directory access is unavailable.
                return@withContext Result.success(emptyList())
            }
            // The shared mutex keeps syncs from overlapping; a second call waits for the running
            // merge and import to finish.
            syncLibraryMutex.withLock {
                // Merge or import errors are logged and returned as a failed Result, not thrown.
                runCatching {
                    duplicateMerger.merge(libraryRoot)
                    importNewFolders(libraryRoot)
                }.onFailure { error ->
                    Napier.e("Error scanning for new books", error, tag = "BookRepository")
                }
            }
        }
}
