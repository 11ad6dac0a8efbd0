package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.util.BuildConfig

/**
 * Backends still in alpha. Outside debug builds they can be picked only while the
 * "alpha backends" setting is on; until then they show as coming soon.
 */
private val alphaBackendTypes = setOf(BackendType.DRAROREN_LITE)

internal fun isAlpha(type: BackendType): Boolean = type in alphaBackendTypes

/** Every backend type has a card in the picker; availability is decided by [isAvailableInCurrentBuild]. */
internal fun isVisibleInBackendPicker(type: BackendType, isDebug: Boolean): Boolean = true

/** Debug builds offer every backend; other builds offer alpha backends only when the user enabled them. */
fun isAvailableInCurrentBuild(type: BackendType, alphaBackendsEnabled: Boolean): Boolean =
    BuildConfig.isDebug || !isAlpha(type) || alphaBackendsEnabled

/** The Lite server leaves alpha when it is no longer in [alphaBackendTypes]; until then the Lite banner stays off. */
fun isLiteServerGraduatedForProduction(): Boolean = !isAlpha(BackendType.DRAROREN_LITE)
