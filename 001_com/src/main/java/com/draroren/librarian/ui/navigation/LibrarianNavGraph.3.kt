package com.draroren.librarian.ui.navigation

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.draroren.librarian.ui.screens.badges.BadgeScreen
import com.draroren.librarian.ui.screens.goals.GoalDetailScreen
import com.draroren.librarian.ui.screens.goals.GoalsScreen
import com.draroren.librarian.ui.screens.goals.GoalsViewModel
import com.draroren.librarian.ui.screens.profile.ProfileEditScreen
import com.draroren.librarian.ui.screens.profile.ProfileEditViewModel
import com.draroren.librarian.ui.screens.settings.ApiSelectionScreen
import com.draroren.librarian.ui.util.getIntArgOr
import org.koin.compose.koinInject

/**
 * The opt-in is required because SharedTransitionLayout is an experimental API.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun LibrarianNavGraph(
    navController: NavHostController = rememberNavController(),
    modifier: Modifier = Modifier,
    startDestination: String = Screen.Swipe.route
) {
    // Hosting NavHost inside SharedTransitionLayout gives every destination a common scope, so
    // shared-element animations can run across routes.
    SharedTransitionLayout {
    // All four transitions use the same fade and duration, so forward and back navigation look
    // alike.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier,
        enterTransition = { fadeIn(animationSpec = tween(Motion.MEDIUM)) },
        exitTransition = { fadeOut(animationSpec = tween(Motion.MEDIUM)) },
        popEnterTransition = { fadeIn(animationSpec = tween(Motion.MEDIUM)) },
        popExitTransition = { fadeOut(animationSpec = tween(Motion.MEDIUM)) }
    ) {
        composable(Screen.Badge.route) {
            BadgeScreen(navController = navController)
        }

        composable(Screen.ApiSelection.route) {
            ApiSelectionScreen(onBack = { navController.popBackStack() })
        }

        composable(Screen.ProfileEdit.route) {
            val viewModel = koinInject<ProfileEditViewModel>()
            ProfileEditScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() }
            )
        }

        composable(Screen.Goals.route) {
            val viewModel = koinInject<GoalsViewModel>()
            GoalsScreen(
                viewModel = viewModel,
                onNavigateBack = { navController.popBackStack() },
                onGoalClick = { goalId -> navController.navigate(Screen.goalDetail(goalId)) }
            )
        }

        // The "goalId" argument name must match the placeholder in Screen.GoalDetail.route. If the
        // argument is absent, getIntArgOr falls back to 0, so the detail screen receives 0 rather
        // than failing.
        composable(
            route = Screen.GoalDetail.route,
            arguments = listOf(navArgument("goalId") { type = NavType.IntType })
        ) { backStackEntry ->
            val goalId = backStackEntry.getIntArgOr("goalId", 0)
            // Both Goals routes resolve GoalsViewModel from Koin. Whether they share one instance
            // depends on how it is declared there.
            val viewModel = koinInject<GoalsViewModel>()
            GoalDetailScreen(
                goalId = goalId,
                viewModel = viewModel,
                onNavigateBack = { navController.popBackStack() }
            )
        }

}
    }
}
