package com.draroren.librarian.di

import com.draroren.librarian.ui.filepicker.DesktopFilePicker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Koin single definition for the desktop file picker; scope and parameters are not needed.
internal fun desktopFilePickerDefinition(scope: Scope, parameters: ParametersHolder): DesktopFilePicker =
    DesktopFilePicker()
