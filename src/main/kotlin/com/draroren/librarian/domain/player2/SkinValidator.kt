/*
 * Checks a skin manifest and a color theme against fixed sets of allowed values and ranges, and
 * reports problems without throwing. validateManifest runs a fixed sequence of private checks:
 * dimensions, main layouts, secondary screens, fonts, then animations. Each check appends to one
 * shared pair of error and warning lists, and element-level rules are applied the same way to the
 * main layout and to each secondary screen's layout. Only errors make a result invalid; warnings
 * are reported but never change isValid. validateTheme is separate and returns plain message
 * strings rather than coded errors.
 */
package com.draroren.librarian.domain.player2

/**
 * Holds no mutable state of its own, so concurrent calls share nothing but the read-only lookup
 * sets below.
 */
object SkinValidator {

    private val REQUIRED_FIELDS = setOf("version", "skinName", "layout")

    /**
     * Element types are compared after lowercasing, so "Button" and "BUTTON" both pass as
     * "button".
     */
    private val VALID_ELEMENT_TYPES = setOf(
        "cover-image", "text", "button", "progress-bar",
        "image", "visualizer", "container", "rectangle", "circle",
        "swipeable-cover-notes", "chapter-list", "notes-list"
    )

    /**
     * Anchors are also compared after lowercasing the element's value.
     */
    private val VALID_ANCHORS = setOf(
        "top-left", "top-center", "top-right",
        "center-left", "center", "center-right",
        "bottom-left", "bottom-center", "bottom-right"
    )

    /**
     * Converts each enum constant name to the manifest spelling by lowercasing it and turning
     * underscores into hyphens; a constant named PLAY_PAUSE, for example, becomes "play-pause".
     */
    private val VALID_ACTIONS = PlayerAction.values().map {
        it.name.lowercase().replace("_", "-")
    }.toSet()

    /**
     * Returns true if [action] is a valid gesture/tap action:
     *  - One of the enumerated PlayerAction names (e.g. "play-pause"), or
     *  - A `show-screen:<id>` directive that opens a secondary screen.
     *    The screen id is only required to be non-empty here; screen
     *    reachability is checked by [validateSecondaryScreens].
     */
    private fun isValidActionString(action: String): Boolean {
        // Lowercasing here makes both enumerated names and the show-screen prefix match in any
        // letter case.
        val lower = action.lowercase()
        // The prefix is 12 characters long, so "show-screen:x" (13) passes while a bare
        // "show-screen:" fails. The text after the colon is not otherwise checked.
        return lower in VALID_ACTIONS || (
            lower.startsWith(SHOW_SCREEN_PREFIX) && lower.length > SHOW_SCREEN_PREFIX.length
        )
    }

    /**
     * Unlike types and anchors, the values checked against these sets are not lowercased, so these
     * checks are case-sensitive: "Linear" fails as an easing, and "Swipe" fails as an access
     * method.
     */
    private val VALID_ANIMATION_ENGINES = setOf("keyframes", "lottie", "imageSequence")
    private val VALID_EASINGS = setOf("linear", "ease-in", "ease-out", "ease-in-out", "spring")
    private val VALID_REPEAT_MODES = setOf("restart", "reverse")
    private val VALID_STATE_BINDINGS = setOf("isPlaying", "!isPlaying", "sleepTimerActive", "!sleepTimerActive")
    private val VALID_SCREEN_ACCESS_METHODS = setOf("swipe", "toggle", "longPress")
    private val VALID_COVER_SOURCES = setOf("cover", "book-images")
    private val VALID_GALLERY_ORDERS = setOf("filename", "page", "chapter", "timecode", "lastUpdated")
    private val VALID_GALLERY_STARTS = setOf("first", "lastUpdated")
    private val VALID_GALLERY_FOLLOWS = setOf("off", "position", "chapter")
    private val VALID_GALLERY_DEDUPES = setOf("off", "exact", "perceptual")
    private val VALID_GALLERY_AXES = setOf("horizontal", "vertical")

    /** Prefix for a gesture/tap action that navigates to a declared screen. */
    private const val SHOW_SCREEN_PREFIX = "show-screen:"

    /**
     * Entry point for manifest checks. The order of the calls below only sets the order of
     * messages in the lists; no check depends on the result of another.
     */
    fun validateManifest(manifest: SkinManifest): ValidationResult {
        // These two lists are handed to every helper, which only ever appends to them.
        val errors = mutableListOf<ValidationError>()
        val warnings = mutableListOf<ValidationWarning>()

        // Required fields
        if (manifest.version.isBlank()) {
            errors.add(ValidationError("MISSING_VERSION", "Version is required"))
        }
        if (manifest.skinName.isBlank()) {
            errors.add(ValidationError("MISSING_NAME", "Skin name is required"))
        }

        // Dimensions
        validateDimensions(manifest.dimensions, errors)

        // Layout
        validateLayouts(manifest.layout, errors, warnings)

        // Validate declared secondary screens and cross-reference against
        // button/gesture actions.
        validateSecondaryScreens(manifest, errors, warnings)

        // Fonts
        validateFonts(manifest.fonts, errors)

        // Animations
        validateAnimations(manifest.animations, errors, warnings)

        // A manifest with warnings but no errors is still reported as valid.
        return ValidationResult(
            isValid = errors.isEmpty(),
            errors = errors,
            warnings = warnings
        )
    }

    /**
     * A null orientation is skipped entirely; a present one fails if either side is zero or
     * negative, and each failing orientation adds its own error with its own path.
     */
    private fun validateDimensions(dimensions: SkinDimensions, errors: MutableList<ValidationError>) {
        dimensions.portrait?.let { if (it.width <= 0 || it.height <= 0) errors.add(ValidationError("INVALID_DIMENSIONS", "Dimensions must be positive", "dimensions.portrait")) }
        dimensions.landscape?.let { if (it.width <= 0 || it.height <= 0) errors.add(ValidationError("INVALID_DIMENSIONS", "Dimensions must be positive", "dimensions.landscape")) }
        dimensions.drivePortrait?.let { if (it.width <= 0 || it.height <= 0) errors.add(ValidationError("INVALID_DIMENSIONS", "Dimensions must be positive", "dimensions.drivePortrait")) }
        dimensions.driveLandscape?.let { if (it.width <= 0 || it.height <= 0) errors.add(ValidationError("INVALID_DIMENSIONS", "Dimensions must be positive", "dimensions.driveLandscape")) }
    }

    /**
     * Only the portrait and landscape lists are checked here. layoutPrefix builds error paths:
     * with the default "" the path ".portrait" is trimmed to "portrait", while the prefix
     * "secondaryScreens.help" yields "secondaryScreens.help.portrait".
     */
    private fun validateLayouts(layouts: SkinLayouts, errors: MutableList<ValidationError>, warnings: MutableList<ValidationWarning>, layoutPrefix: String = "") {
        if (layouts.portrait.isEmpty()) {
            warnings.add(ValidationWarning("EMPTY_PORTRAIT_LAYOUT", "Portrait layout is empty"))
        }
        if (layouts.landscape.isEmpty()) {
            warnings.add(ValidationWarning("EMPTY_LANDSCAPE_LAYOUT", "Landscape layout is empty"))
        }

        // Element ids must be unique within one orientation; the set is cleared between portrait
        // and landscape, so the same id may appear once in each.
        val idSet = mutableSetOf<String>()
        layouts.portrait.forEachIndexed { index, element ->
            validateElement(element, index, "${layoutPrefix}.portrait".trimStart('.'), idSet, errors, warnings)
        }
        idSet.clear()
        layouts.landscape.forEachIndexed { index, element ->
            validateElement(element, index, "${layoutPrefix}.landscape".trimStart('.'), idSet, errors, warnings)
        }
    }

    /**
     * Structural validation of secondary screens:
     *  - Each screen `id` non-blank and unique (error)
     *  - Each screen's access methods must be in the known set (warning)
     *  - Each declared screen should be reachable by the user (via declared
     *    `access[]`, a button/gesture whose action is
     *    `show-screen:<that-id>`, or any screen declaring swipe access).
     *    An unreachable screen emits a warning but does not fail the manifest.
     */
    private fun validateSecondaryScreens(
        manifest: SkinManifest,
        errors: MutableList<ValidationError>,
        warnings: MutableList<ValidationWarning>
    ) {
        val screens = manifest.secondaryScreens
        // With no secondary screens there is nothing to cross-reference, so no screen warnings or
        // errors can arise.
        if (screens.isEmpty()) return

        // Unique ids including 'main'
        val seenIds = mutableSetOf("main")
        // The seen set starts with "main", so a secondary screen named "main" is reported as a
        // duplicate.
        for (screen in screens) {
            // A blank id is reported as missing and is never added to the seen set, so several
            // blank ids each give MISSING_SCREEN_ID rather than DUPLICATE_SCREEN_ID.
            if (screen.id.isBlank()) {
                errors.add(ValidationError("MISSING_SCREEN_ID", "Secondary screen id is required"))
            } else if (!seenIds.add(screen.id)) {
                errors.add(
                    ValidationError(
                        "DUPLICATE_SCREEN_ID",
                        "Duplicate screen id: ${screen.id}",
                        "secondaryScreens.${screen.id}"
                    )
                )
            }

            // Access method check (warning — permissive)
            for (access in screen.access) {
                // Unknown access methods only warn. They still make the access list non-empty,
                // which later counts as the screen being reachable.
                if (access !in VALID_SCREEN_ACCESS_METHODS) {
                    warnings.add(
                        ValidationWarning(
                            "UNKNOWN_ACCESS_METHOD",
                            "Unknown second-screen access method: $access",
                            "secondaryScreens.${screen.id}.access"
                        )
                    )
                }
            }

            // Delegate element-level validation — reuses the same rules as
            // `main`. Build a layout path prefix so error paths are precise.
            validateLayouts(screen.layout, errors, warnings, layoutPrefix = "secondaryScreens.${screen.id}")
        }

        // Reachability: gather every action string referenced in the main
        // layout and every screen's layout, including nested children.
        val allLayouts = listOf(manifest.layout) + screens.map { it.layout }
        // Action strings are gathered from every layout, including both drive orientations when
        // present, and merged into one set so the per-screen lookup below is a single membership
        // test.
        val allActionStrings = allLayouts.flatMap { layout ->
            collectActionStrings(layout.portrait) +
                collectActionStrings(layout.landscape) +
                collectActionStrings(layout.drivePortrait ?: emptyList()) +
                collectActionStrings(layout.driveLandscape ?: emptyList())
        }.toSet()

        // One screen with swipe access makes every screen count as reachable in the loop below.
        val anyScreenHasSwipe = screens.any { "swipe" in it.access }
        for (screen in screens) {
            // Both this key and the collected actions are lowercased, so "show-screen:Help" in a
            // button still matches a screen with id "help".
            val reachableByButton = "$SHOW_SCREEN_PREFIX${screen.id}".lowercase() in allActionStrings
            // A screen is considered reachable if ANY of:
            //   - declares at least one access method
            //   - some button/gesture targets it
            //   - any screen in the manifest declares 'swipe' access
            if (screen.access.isEmpty() && !reachableByButton && !anyScreenHasSwipe) {
                // Reached only when all three routes fail, for example a screen with empty access,
                // no matching show-screen action, and no screen using swipe anywhere.
                warnings.add(
                    ValidationWarning(
                        "UNREACHABLE_SCREEN",
                        "Screen '${screen.id}' has no access method and no button/gesture targets it",
                        "secondaryScreens.${screen.id}"
                    )
                )
            }
        }
    }

    /**
     * Walks elements depth-first, recursing into children, and returns every action and gesture
     * string in lowercase; nulls are dropped, and duplicates are kept until the caller builds a
     * set.
     */
    private fun collectActionStrings(elements: List<SkinElement>): List<String> {
        val out = mutableListOf<String>()
        for (el in elements) {
            val mainAction = el.action
            val gestureActions = listOfNotNull(
                el.gestures?.tap,
                el.gestures?.doubleTap,
                el.gestures?.longPress,
                el.gestures?.swipeLeft,
                el.gestures?.swipeRight,
                el.gestures?.swipeUp,
                el.gestures?.swipeDown
            )
            // The element's own action comes first, followed by any gesture actions in the fixed
            // order listed above.
            for (a in listOfNotNull(mainAction) + gestureActions) {
                out.add(a.lowercase())
            }
            // A null children list is treated as empty, which ends the recursion for leaf
            // elements.
            out.addAll(collectActionStrings(el.children ?: emptyList()))
        }
        return out
    }

    /**
     * Applies all per-element rules. seenIds is owned by the caller and shared across one
     * orientation, which is how duplicate ids are detected across sibling elements.
     */
    private fun validateElement(
        element: SkinElement,
        index: Int,
        layoutName: String,
        seenIds: MutableSet<String>,
        errors: MutableList<ValidationError>,
        warnings: MutableList<ValidationWarning>
    ) {
        // For the third element of a help screen's portrait layout this gives
        // "secondaryScreens.help.portrait[2]", which all paths below extend.
        val path = "${layoutName}[$index]"

        // ID
        if (element.id.isBlank()) {
            // A blank id is not added to seenIds, so only non-blank ids take part in duplicate
            // detection.
            errors.add(ValidationError("MISSING_ID", "Element ID is required", "$path.id"))
        } else if (!seenIds.add(element.id)) {
            errors.add(ValidationError("DUPLICATE_ID", "Duplicate element ID: ${element.id}", "$path.id"))
        }

        // Type
        val elementType = element.type.lowercase()
        // The lowercased type is also reused below for the button and text warnings.
        if (elementType !in VALID_ELEMENT_TYPES) {
            errors.add(ValidationError("INVALID_TYPE", "Invalid element type: ${element.type}", "$path.type"))
        }

        // Anchor
        val anchor = element.anchor.lowercase()
        if (anchor !in VALID_ANCHORS) {
            errors.add(ValidationError("INVALID_ANCHOR", "Invalid anchor: ${element.anchor}", "$path.anchor"))
        }

        // Dimensions
        if (element.width is FlexibleInt.Value && element.width.value <= 0) {
            // Only the FlexibleInt.Value form carries a number to check; any other form of width
            // or height is not range-checked here.
            errors.add(ValidationError("INVALID_WIDTH", "Width must be positive", "$path.width"))
        }
        if (element.height is FlexibleInt.Value && element.height.value <= 0) {
            errors.add(ValidationError("INVALID_HEIGHT", "Height must be positive", "$path.height"))
        }

        // Action strings may be enumerated PlayerAction names OR a
        // `show-screen:<id>` directive.
        element.action?.let { action ->
            if (!isValidActionString(action)) {
                // A show-screen action naming a screen that does not exist still passes here; only
                // the form of the string is checked.
                errors.add(ValidationError("INVALID_ACTION", "Invalid action: $action", "$path.action"))
            }
        }

        // Text shadow/glow hex color validation
        element.textShadow?.color?.let { color ->
            if (!isValidHexColor(color)) {
                errors.add(ValidationError("INVALID_COLOR", "Invalid hex color for textShadow.color: $color", "$path.textShadow.color"))
            }
        }
        element.textGlow?.color?.let { color ->
            if (!isValidHexColor(color)) {
                errors.add(ValidationError("INVALID_COLOR", "Invalid hex color for textGlow.color: $color", "$path.textGlow.color"))
            }
        }

        // Gesture action string validation
        element.gestures?.let { gestures ->
            val gestureActions = listOfNotNull(
                gestures.tap,
                gestures.doubleTap,
                gestures.longPress,
                gestures.swipeLeft,
                gestures.swipeRight,
                gestures.swipeUp,
                gestures.swipeDown
            )
            // Each invalid gesture adds its own error, but all of them share the path
            // "$path.gestures" rather than naming the individual gesture.
            for (gestureAction in gestureActions) {
                if (!isValidActionString(gestureAction)) {
                    errors.add(ValidationError("INVALID_GESTURE_ACTION", "Invalid gesture action: $gestureAction", "$path.gestures"))
                }
            }
        }

        // Button with no action
        if (elementType == "button" && element.images == null && element.action == null) {
            // This warning needs both images and action to be absent; a button with images but no
            // action passes, and gesture actions are not considered.
            warnings.add(ValidationWarning("BUTTON_NO_ACTION", "Button has no action or images", path))
        }

        // Text with no dataBinding
        if (elementType == "text" && element.dataBinding == null) {
            // This is a warning only, so a text element with static content is still valid.
            warnings.add(ValidationWarning("TEXT_NO_BINDING", "Text element has no data binding", path))
        }

        // stateBinding key
        element.stateBinding?.let { binding ->
            if (binding !in VALID_STATE_BINDINGS) {
                // The binding is compared case-sensitively against the four known keys, including
                // the negated forms with a leading "!".
                warnings.add(
                    ValidationWarning(
                        "UNKNOWN_STATE_BINDING",
                        "Unknown state binding: $binding",
                        "$path.stateBinding"
                    )
                )
            }
        }

        // contentAnimation trigger value ranges
        element.contentAnimation?.let { trigger ->
            validateAnimationTrigger(trigger, "$path.contentAnimation", errors, warnings)
        }

        // coverSource enum
        element.coverSource?.let {
            // An unknown coverSource is an error, while the gallery properties below only warn
            // when they do not apply.
            if (it !in VALID_COVER_SOURCES) {
                errors.add(ValidationError("INVALID_COVER_SOURCE", "Invalid coverSource: $it", "$path.coverSource"))
            }
        }
        // Warn on gallery props set without coverSource: book-images (ignored)
        if (element.coverSource != "book-images") {
            // The comparison is exact, so a coverSource of "Book-Images" passes the enum check
            // above only if it were in the set; since it is not, it errors there and also triggers
            // these warnings.
            val galleryProps = listOf(
                "galleryOrder" to element.galleryOrder,
                "galleryStart" to element.galleryStart,
                "galleryFollow" to element.galleryFollow,
                "galleryDedupe" to element.galleryDedupe,
                "gallerySwipeAxis" to element.gallerySwipeAxis,
                "galleryInfoAboveImage" to element.galleryInfoAboveImage
            )
            for ((name, value) in galleryProps) {
                if (value != null) {
                    warnings.add(
                        ValidationWarning(
                            "GALLERY_PROP_IGNORED",
                            "$name is ignored unless coverSource is \"book-images\"",
                            "$path.$name"
                        )
                    )
                }
            }
        }
        // The gallery values are checked against their sets even when the warnings above say they
        // are ignored, so an invalid value gives both a warning and an error.
        element.galleryOrder?.let { if (it !in VALID_GALLERY_ORDERS) errors.add(ValidationError("INVALID_GALLERY_ORDER", "Invalid galleryOrder: $it", "$path.galleryOrder")) }
        element.galleryStart?.let { if (it !in VALID_GALLERY_STARTS) errors.add(ValidationError("INVALID_GALLERY_START", "Invalid galleryStart: $it", "$path.galleryStart")) }
        element.galleryFollow?.let { if (it !in VALID_GALLERY_FOLLOWS) errors.add(ValidationError("INVALID_GALLERY_FOLLOW", "Invalid galleryFollow: $it", "$path.galleryFollow")) }
        element.gallerySwipeAxis?.let { if (it !in VALID_GALLERY_AXES) errors.add(ValidationError("INVALID_GALLERY_AXIS", "Invalid gallerySwipeAxis: $it", "$path.gallerySwipeAxis")) }
        element.galleryDedupe?.let { if (it !in VALID_GALLERY_DEDUPES) errors.add(ValidationError("INVALID_GALLERY_DEDUPE", "Invalid galleryDedupe: $it", "$path.galleryDedupe")) }
        element.galleryRotationSeconds?.let {
            // The range is inclusive: 0 and 3600 pass, while -1 or 3601 add an error.
            if (it < 0 || it > 3600) errors.add(ValidationError("INVALID_GALLERY_ROTATION", "galleryRotationSeconds must be 0..3600", "$path.galleryRotationSeconds"))
        }
    }

    /**
     * Fonts are checked in list order; a font can add up to three errors at once, for its id, its
     * path and its family.
     */
    private fun validateFonts(fonts: List<FontDefinition>, errors: MutableList<ValidationError>) {
        val seenFontIds = mutableSetOf<String>()
        fonts.forEachIndexed { index, font ->
            if (font.id.isBlank()) {
                errors.add(ValidationError("MISSING_FONT_ID", "Font ID is required", "fonts[$index].id"))
            } else if (!seenFontIds.add(font.id)) {
                errors.add(ValidationError("DUPLICATE_FONT_ID", "Duplicate font ID: ${font.id}", "fonts[$index].id"))
            }
            if (font.path.isBlank()) {
                errors.add(ValidationError("MISSING_FONT_PATH", "Font path is required", "fonts[$index].path"))
            }
            if (font.family.isBlank()) {
                errors.add(ValidationError("MISSING_FONT_FAMILY", "Font family is required", "fonts[$index].family"))
            }
        }
    }

    /**
     * The map key is used only to build error paths; it is not checked against element ids in the
     * layouts.
     */
    private fun validateAnimations(
        animations: Map<String, AnimationDefinition>,
        errors: MutableList<ValidationError>,
        warnings: MutableList<ValidationWarning>
    ) {
        animations.forEach { (elementId, anim) ->
            anim.onPress?.let { validateAnimationTrigger(it, "animations.$elementId.onPress", errors, warnings) }
            anim.onRelease?.let { validateAnimationTrigger(it, "animations.$elementId.onRelease", errors, warnings) }
            anim.onShow?.let { validateAnimationTrigger(it, "animations.$elementId.onShow", errors, warnings) }
            anim.onHide?.let { validateAnimationTrigger(it, "animations.$elementId.onHide", errors, warnings) }
            anim.idle?.let { validateAnimationTrigger(it, "animations.$elementId.idle", errors, warnings) }

            // onStateChange keys must be in VALID_STATE_BINDINGS
            anim.onStateChange?.forEach { (binding, trigger) ->
                if (binding !in VALID_STATE_BINDINGS) {
                    // An unknown binding key only warns, and its trigger is still fully validated
                    // in the next step.
                    warnings.add(
                        ValidationWarning(
                            "UNKNOWN_STATE_BINDING",
                            "Unknown state binding key: $binding",
                            "animations.$elementId.onStateChange"
                        )
                    )
                }
                // The binding key becomes part of the path, for example
                // "animations.play.onStateChange.!isPlaying".
                validateAnimationTrigger(trigger, "animations.$elementId.onStateChange.$binding", errors, warnings)
            }
        }
    }

    /**
     * Shared by element contentAnimation and by every named animation slot. Each rule adds its own
     * error, so a single trigger can report several problems at once.
     */
    private fun validateAnimationTrigger(
        trigger: AnimationTrigger,
        path: String,
        errors: MutableList<ValidationError>,
        warnings: MutableList<ValidationWarning>
    ) {
        // engine must be keyframes, lottie, or imageSequence
        if (trigger.engine !in VALID_ANIMATION_ENGINES) {
            // If the engine is invalid, the lottie and imageSequence file checks at the end never
            // fire, because those match only the exact valid engine names.
            errors.add(ValidationError("INVALID_ANIMATION_ENGINE", "Invalid animation engine: ${trigger.engine}", "$path.engine"))
        }

        // easing must be in the allowed set
        if (trigger.easing !in VALID_EASINGS) {
            errors.add(ValidationError("INVALID_EASING", "Invalid easing: ${trigger.easing}", "$path.easing"))
        }

        // repeatMode must be "restart" or "reverse"
        if (trigger.repeatMode !in VALID_REPEAT_MODES) {
            errors.add(ValidationError("INVALID_REPEAT_MODE", "Invalid repeatMode: ${trigger.repeatMode}", "$path.repeatMode"))
        }

        // duration must be positive
        if (trigger.duration <= 0) {
            // A duration of zero is rejected along with negative values.
            errors.add(ValidationError("INVALID_DURATION", "Duration must be positive", "$path.duration"))
        }

        // keyframes at must be between 0 and 1
        trigger.keyframes?.let { keyframes ->
            if (keyframes.isEmpty()) {
                warnings.add(ValidationWarning("EMPTY_KEYFRAMES", "Keyframes list is empty", "$path.keyframes"))
            }
            // The bounds are inclusive, so 0.0 and 1.0 pass while 1.01 fails.
            keyframes.forEachIndexed { index, kf ->
                if (kf.at < 0f || kf.at > 1f) {
                    errors.add(
                        ValidationError(
                            "INVALID_KEYFRAME_AT",
                            "Keyframe 'at' must be between 0 and 1",
                            "$path.keyframes[$index].at"
                        )
                    )
                }
            }
            // Warn if not sorted
            val ats = keyframes.map { it.at }
            // Equal values count as sorted. For [0.0, 0.5, 0.3] the sorted copy is [0.0, 0.3,
            // 0.5], which differs, so a warning is added. An empty list compares equal to its
            // sorted copy and gets only the empty-list warning.
            if (ats != ats.sorted()) {
                warnings.add(ValidationWarning("UNSORTED_KEYFRAMES", "Keyframes are not sorted by 'at'", "$path.keyframes"))
            }
        }

        // lottie engine requires lottieFile
        if (trigger.engine == "lottie" && trigger.lottieFile.isNullOrBlank()) {
            // A null or whitespace-only file name both fail for a lottie engine.
            errors.add(ValidationError("MISSING_LOTTIE_FILE", "Lottie engine requires lottieFile", "$path.lottieFile"))
        }

        // imageSequence engine requires imageSequenceFile
        if (trigger.engine == "imageSequence" && trigger.imageSequenceFile.isNullOrBlank()) {
            errors.add(ValidationError("MISSING_IMAGE_SEQUENCE_FILE", "imageSequence engine requires imageSequenceFile", "$path.imageSequenceFile"))
        }
    }

    /**
     * Returns plain message strings with no codes or paths, unlike validateManifest.
     */
    fun validateTheme(theme: ColorTheme): ThemeValidationResult {
        val errors = mutableListOf<String>()

        if (theme.themeName.isBlank()) {
            errors.add("Theme name is required")
        }

        val requiredFields = setOf("primary", "background", "surface", "text", "accent", "progressActive", "progressInactive", "timeText")
        val colorFields = mapOf(
            "primary" to theme.colors.primary,
            "background" to theme.colors.background,
            "surface" to theme.colors.surface,
            "text" to theme.colors.text,
            "accent" to theme.colors.accent,
            "progressActive" to theme.colors.progressActive,
            "progressInactive" to theme.colors.progressInactive,
            "timeText" to theme.colors.timeText
        )

        // Every listed color must match the hex pattern, so a missing or empty value is reported
        // as an invalid color rather than as a missing one.
        for ((key, value) in colorFields) {
            if (!isValidHexColor(value)) {
                errors.add("Invalid hex color for '$key': $value")
            }
        }

        // As with manifests, validity depends only on whether any message was collected.
        return ThemeValidationResult(
            isValid = errors.isEmpty(),
            errors = errors
        )
    }

    /**
     * Accepts a "#" followed by exactly six or eight hex digits in either case, so "#1a2B3c"
     * passes, while "#FFF" and "1A2B3C" without the hash fail.
     */
    private fun isValidHexColor(color: String): Boolean {
        return color.matches(Regex("^#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})$"))
    }
}
