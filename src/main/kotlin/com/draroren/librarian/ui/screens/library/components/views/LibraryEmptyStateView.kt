/*
 * Renders the library's empty-state screen, picking its content from the stored local library path
 * and the hasBooks flag. Settings come from an injected SettingsManager flow collected as Compose
 * state, so the view recomposes when the path changes. A blank path shows a setup prompt with a
 * Settings button. Otherwise the view shows either a filtered-empty message or a no-books message.
 * In the no-books case, AppConfig.enableBrowse chooses between a tappable link to Browse and a
 * reminder naming the path. Both navigations use launchSingleTop, so tapping again while that
 * screen is already on top does not push a second copy.
 */
package com.draroren.librarian.ui.screens.library.components.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.AppConfig
import org.koin.compose.koinInject

/**
 * Empty state view for library
 */
@Composable
fun LibraryEmptyStateView(
  navController: NavController,
  hasBooks: Boolean = false,
  modifier: Modifier = Modifier
) {
  val settingsManager = koinInject<SettingsManager>()
  // Until the flow emits its first value, a default AppSettings is used, so the first frame can
  // show the branch for the default path before the stored one arrives.
  val settings by settingsManager.settings.collectAsState(initial = AppSettings())
  // The path is only ever tested with isBlank, so a path made only of whitespace counts as not set
  // and gets the setup prompt.
  val localLibraryPath = settings.localLibraryPath

  Box(
    modifier = modifier.fillMaxSize(),
    contentAlignment = Alignment.Center
  ) {
    Column(
      modifier = Modifier.padding(32.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.LibraryBooks,
        contentDescription = null,
        modifier = Modifier.size(64.dp),
        tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)
      )
      // If no library path, show setup message; otherwise follow existing empty states
      if (localLibraryPath.isBlank()) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
          Text(
            text = stringResource("library_empty_path_not_set"),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface
          )
          Text(
            text = stringResource("library_empty_set_path_in_settings"),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
          )
          // Quick action: open Settings
          Button(
            onClick = { navController.navigate(Screen.Settings.route) { launchSingleTop = true } },
            modifier = Modifier.padding(top = 8.dp)
          ) {
            Text(stringResource("settings_button"))
          }
        }
      } else {
        // Library path is set: show the filtered or no-books message
        Text(
          text = when {
            // hasBooks is checked before enableBrowse, so when books exist the filtered wording
            // wins whatever the browse setting is.
            hasBooks -> stringResource("library_filtered_empty")
            AppConfig.enableBrowse -> stringResource("library_empty_no_books_local")
            else -> stringResource("library_empty_no_books_found")
          },
          style = MaterialTheme.typography.titleMedium,
          color = MaterialTheme.colorScheme.onSurface
        )

        // The extra explanation appears only in the filtered case; a library with no books gets
        // its follow-up from the block below instead.
        if (hasBooks) {
          Text(
            text = stringResource("library_filtered_empty_message"),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 16.dp)
          )
        }
      }

      // With path "/books" and hasBooks false, enableBrowse true shows this browse block and false
      // shows the path reminder instead. If hasBooks is true or the path is blank, neither
      // appears, because those cases were fully handled above.
      if (AppConfig.enableBrowse && !localLibraryPath.isBlank() && !hasBooks) {
        // Add the browse button with a message
        Column(modifier = Modifier.padding(horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
          Text(
            text = stringResource("library_empty_download_from"),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
          )
          // The icon itself is the tap target. clickable comes before padding, so the 8dp inner
          // padding stays inside the 48dp touchable area.
          Icon(
            imageVector = Icons.Default.CloudDownload,
            contentDescription = stringResource("library_empty_browse_cd"),
            modifier = Modifier
              .size(48.dp)
              .clickable {
                navController.navigate(Screen.Browse.route) { launchSingleTop = true }
              }
              .padding(8.dp),
            tint = MaterialTheme.colorScheme.primary
          )
          Text(
            text = stringResource("library_empty_to_add_them"),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
          )
        }
      } else if (!localLibraryPath.isBlank() && !hasBooks) {
        // Path is set but no books – remind user to add files
        Text(
          text = stringResource("library_empty_add_files_to_path_fmt", localLibraryPath),
          style = MaterialTheme.typography.bodyMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          modifier = Modifier.padding(horizontal = 16.dp)
        )
      }
    }
  }
}
