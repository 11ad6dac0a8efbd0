package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.Image
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.draroren.librarian.domain.backend.BackendType
import jalsatia.composeapp.generated.resources.Res
import jalsatia.composeapp.generated.resources.backend_audiobookshelf
import jalsatia.composeapp.generated.resources.backend_dropbox
import jalsatia.composeapp.generated.resources.backend_google_drive
import jalsatia.composeapp.generated.resources.backend_plex
import org.jetbrains.compose.resources.painterResource

/** The backend's logo where the app ships one, else a Material icon in the primary colour. */
@Composable
fun BackendIcon(type: BackendType, modifier: Modifier = Modifier) {
    val logo = when (type) {
        BackendType.AUDIOBOOKSHELF -> Res.drawable.backend_audiobookshelf
        BackendType.PLEX -> Res.drawable.backend_plex
        BackendType.GOOGLE_DRIVE -> Res.drawable.backend_google_drive
        BackendType.DROPBOX -> Res.drawable.backend_dropbox
        else -> null
    }
    if (logo != null) {
        Image(painterResource(logo), contentDescription = null, modifier = modifier)
    } else {
        val icon = when (type) {
            BackendType.JELLYFIN -> Icons.Default.LiveTv
            BackendType.LOCAL_FOLDER -> Icons.Default.Folder
            BackendType.DRAROREN_LITE -> Icons.Default.Cloud
            else -> Icons.Default.Dns
        }
        Icon(icon, contentDescription = null, modifier = modifier, tint = MaterialTheme.colorScheme.primary)
    }
}
