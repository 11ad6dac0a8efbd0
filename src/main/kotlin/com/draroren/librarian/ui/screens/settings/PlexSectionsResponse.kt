/*
 * Serializable wrapper mapping the top-level "MediaContainer" JSON key to a sections container; a
 * default-constructed container is used when the key is absent.
 */
package com.draroren.librarian.ui.screens.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PlexSectionsResponse(
    @SerialName("MediaContainer") val mediaContainer: PlexSectionsContainer = PlexSectionsContainer(),
)
