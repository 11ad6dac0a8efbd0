package com.draroren.librarian.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.draroren.librarian.data.remote.dto.AdminUserDto
import com.draroren.librarian.ui.screens.admin.AdminUsersScreen
import com.draroren.librarian.ui.screens.auth.ForcePasswordChangeScreen
import com.draroren.librarian.ui.screens.contributions.PendingContributionsScreen
import com.draroren.librarian.ui.screens.settings.tagfilters.TagFiltersScreen
import com.draroren.librarian.ui.screens.skineditor.SkinEditorScreen
import com.draroren.librarian.ui.screens.skineditor.SkinEditorViewModel
import com.draroren.librarian.ui.screens.skins.SkinDetailScreen
import com.draroren.librarian.ui.util.getStringArgOr
import org.koin.compose.koinInject

/**
 * With no default set, the route must supply this argument.
 */
private fun NavArgumentBuilder.requiredStringArg() {
    type = NavType.StringType
}

@Composable
private fun AnimatedContentScope.skinDetailEntry(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // A missing skinId reads as "". Opening a linked skin pushes a new detail entry, so back
    // returns to the previous skin.
    SkinDetailScreen(
        skinId = backStackEntry.getStringArgOr("skinId", ""),
        onBack = { navController.popBackStack() },
        onNavigateToSkin = { targetSkinId -> navController.navigate(Screen.skinDetail(targetSkinId)) })
}

/**
 * Nullable with a null default, so routes may leave this argument out.
 */
private fun NavArgumentBuilder.nullableStringArg() {
    type = NavType.StringType
    nullable = true
    defaultValue = null
}

/**
 * An omitted source resolves to "starter", the same value skinEditorEntry falls back to.
 */
private fun NavArgumentBuilder.sourceStarterArg() {
    type = NavType.StringType
    defaultValue = "starter"
}

private fun NavArgumentBuilder.nullableForkArg() {
    type = NavType.StringType
    nullable = true
    defaultValue = null
}

@Composable
private fun AnimatedContentScope.skinEditorEntry(
    navController: NavHostController,
    isLandscape: Boolean,
    backStackEntry: NavBackStackEntry
) {
    val vm = koinInject<SkinEditorViewModel>()
    // Blank editSkinId or forkSourceId becomes null, so an empty route value counts as absent. The
    // "starter" fallback for source matches sourceStarterArg's default.
    SkinEditorScreen(
        navController = navController,
        editSkinId = backStackEntry.getStringArgOr("editSkinId", "").takeIf { it.isNotBlank() },
        source = backStackEntry.getStringArgOr("source", "starter"),
        forkSourceId = backStackEntry.getStringArgOr("forkSourceId", "")
            .takeIf { it.isNotBlank() },
        isLandscape = isLandscape,
        viewModel = vm
    )
}

@Composable
private fun AnimatedContentScope.pendingContributionsEntry(
    navController: NavHostController,
    it: NavBackStackEntry
) {
    PendingContributionsScreen(
        onBack = { navController.popBackStack() }
    )
}

@Composable
private fun AnimatedContentScope.forcePasswordChangeEntry(
    navController: NavHostController,
    it: NavBackStackEntry
) {
    // Pops back to the previous screen only after the password change succeeds.
    ForcePasswordChangeScreen(
        onPasswordChanged = { navController.popBackStack() }
    )
}

@Composable
private fun AnimatedContentScope.adminUsersEntry(
    navController: NavHostController,
    it: NavBackStackEntry
) {
    AdminUsersScreen(
        onBack = { navController.popBackStack() },
        onManageFilters = { user -> navigateToUserTagFilters(navController, user) }
    )
}

/**
 * The display name falls back from name to username to id, so the route always gets a non-null
 * value even when both names are null.
 */
private fun navigateToUserTagFilters(
    navController: NavHostController,
    user: AdminUserDto
) {
    navController.navigate(
        Screen.adminUserTagFilters(
            userId = user.id,
            displayName = user.name ?: user.username ?: user.id
        )
    )
}

@Composable
private fun AnimatedContentScope.tagFiltersEntry(
    navController: NavHostController,
    it: NavBackStackEntry
) {
    TagFiltersScreen(navController = navController)
}

private fun NavArgumentBuilder.userIdArg() {
    type = NavType.StringType
}

private fun NavArgumentBuilder.userNameArg() {
    type = NavType.StringType
}
