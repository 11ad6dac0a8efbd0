package com.draroren.librarian

import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.player2.SkinStorageImpl
import com.draroren.librarian.domain.player2.ZipUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val workstationSkinsServiceStarted = AtomicBoolean(false)

/**
 * Extracts the built-in skins onto this workstation once per process, so the skin lists that read
 * only extracted directories can show them. Later calls do nothing.
 */
fun startWorkstationSkinsServiceOnce(scope: CoroutineScope) {
    if (!workstationSkinsServiceStarted.compareAndSet(false, true)) return
    scope.launch {
        BuiltInSkins.preloadManifestIndex()
        val skinStorage = SkinStorageImpl()
        if (!BuiltInSkins.areAllSkinsExtracted(skinStorage)) {
            val zipUtils = ZipUtils()
            BuiltInSkins.getBuiltInSkinIds().forEach { skinId ->
                BuiltInSkins.ensureSkinExtracted(skinId, skinStorage, zipUtils)
            }
        }
    }
}
