/*
 * Produces a ready-made default SkinManifest under a given name. create fills in four canvas
 * sizes, the two built-in themes and one element list per layout. Each list comes from a private
 * layout function that calls shared element builders. The builders fix ids, types, data bindings
 * and theme roles, while the layout functions supply only positions and sizes, so ids such as
 * title or btn-play recur across the layouts. Nothing is cached: each call builds new lists.
 */
package com.draroren.librarian.domain.player2

/**
 * Builds a minimal starter skin manifest meant to be edited.
 */
object StarterSkinFactory {

    /**
     * skinName is passed into the manifest as given; nothing here checks or trims it.
     */
    fun create(skinName: String): SkinManifest {
        // The theme default "light" must name one of the keys in embeddedThemes. The layout keys match
        // the dimension keys one for one.
        return SkinManifest(
            version = "1.0",
            skinName = skinName,
            description = "A clean starting point — edit it to make it yours.",
            dimensions = SkinDimensions(
                portrait = DimensionConfig(width = 360, height = 640),
                landscape = DimensionConfig(width = 640, height = 360),
                drivePortrait = DimensionConfig(width = 360, height = 640),
                driveLandscape = DimensionConfig(width = 640, height = 360),
            ),
            theme = SkinTheme(
                embeddedThemes = mapOf("light" to BuiltInThemes.LIGHT, "dark" to BuiltInThemes.DARK),
                defaultTheme = "light",
            ),
            layout = SkinLayouts(
                portrait = portrait(),
                landscape = landscape(),
                drivePortrait = drivePortrait(),
                driveLandscape = driveLandscape(),
            ),
        )
    }

    /**
     * Elements stack down the 640-high canvas: cover 60..340, title 360..396, author 402..428,
     * progress 472..478, times 484..504 and controls 520..600, leaving 40 px below. The cover at x
     * 40 with size 280 ends at 320, centred in the 360 width; text runs from 20 to 340.
     */
    private fun portrait(): List<SkinElement> = listOf(
        cover(x = 40, y = 60, size = 280),
        title(x = 20, y = 360, width = 320, align = "center"),
        author(x = 20, y = 402, width = 320, align = "center"),
        progress(x = 20, y = 472, width = 320),
        timeCurrent(x = 20, y = 484, width = 100, align = "left"),
        timeTotal(x = 240, y = 484, width = 100, align = "right"),
        controlBar(y = 520, width = FlexibleInt.Max, children = standardControls()),
    )

    /**
     * On the 640x360 canvas, the cover fills x 20..240 and y 40..260. The text column starts at x
     * 260 and ends at 620, keeping the same 20 px margin, so it is 360 wide like the portrait
     * canvas and the control bar fits. timeTotal at 520 + 100 also ends at 620.
     */
    private fun landscape(): List<SkinElement> = listOf(
        cover(x = 20, y = 40, size = 220),
        title(x = 260, y = 40, width = 360, align = "left"),
        author(x = 260, y = 78, width = 360, align = "left"),
        progress(x = 260, y = 140, width = 360),
        timeCurrent(x = 260, y = 152, width = 100, align = "left"),
        timeTotal(x = 520, y = 152, width = 100, align = "right"),
        controlBar(
            y = 210,
            width = FlexibleInt.Value(360),
            x = FlexibleInt.Value(260),
            children = standardControls(),
        ),
    )

    /**
     * The title starts at y 90, just below the exit button's 24..88 band, because both sit on the
     * right side. The exit button at 260 + 80 ends at 340, keeping the 20 px margin. With gap 4,
     * the three drive buttons and two gaps take 100 + 120 + 100 + 8 = 328, leaving 32 of the 360
     * px bar for 16 px padding on each side. The bar spans y 400..540.
     */
    private fun drivePortrait(): List<SkinElement> = listOf(
        driveTitle(y = 90, width = 320, x = 20),
        exitButton(x = 260, y = 24),
        controlBar(
            y = 400,
            width = FlexibleInt.Max,
            gap = 4,
            height = 140,
            children = driveControls(),
        ),
    )

    /**
     * The exit button at 540 + 80 and the title at 20 + 600 both end at 620, 20 px from the right
     * edge. The drive buttons plus two 12 px gaps need 344 px, well inside the 640 canvas. The
     * 140-high bar at y 190 ends at 330.
     */
    private fun driveLandscape(): List<SkinElement> = listOf(
        driveTitle(y = 50, width = 600, x = 20),
        exitButton(x = 540, y = 24),
        controlBar(
            y = 190,
            width = FlexibleInt.Max,
            gap = 12,
            height = 140,
            children = driveControls(),
        ),
    )

    // -- Elements ---------------------------------------------------------

    private fun cover(x: Int, y: Int, size: Int) = SkinElement(
        id = "cover",
        type = "cover-image",
        x = FlexibleInt.Value(x),
        y = FlexibleInt.Value(y),
        width = FlexibleInt.Value(size),
        height = FlexibleInt.Value(size),
        anchor = "top-left",
        themeable = mapOf("borderColor" to "primary"),
    )

    /**
     * The height is fixed at 36 whatever the font, so the next element's y must leave room: in
     * portrait, 360 + 36 = 396, and author starts at 402.
     */
    private fun title(x: Int, y: Int, width: Int, align: String) = SkinElement(
        id = "title",
        type = "text",
        x = FlexibleInt.Value(x),
        y = FlexibleInt.Value(y),
        width = FlexibleInt.Value(width),
        height = FlexibleInt.Value(36),
        dataBinding = "book.title",
        fontSize = 22,
        fontWeight = "bold",
        textAlign = align,
        themeable = mapOf("color" to "text"),
    )

    /**
     * The height is fixed at 26 and there is no fontWeight. In landscape the title spans 40..76,
     * so author at 78 leaves a 2 px gap.
     */
    private fun author(x: Int, y: Int, width: Int, align: String) = SkinElement(
        id = "author",
        type = "text",
        x = FlexibleInt.Value(x),
        y = FlexibleInt.Value(y),
        width = FlexibleInt.Value(width),
        height = FlexibleInt.Value(26),
        dataBinding = "book.author",
        fontSize = 16,
        textAlign = align,
        themeable = mapOf("color" to "text"),
    )

    /**
     * This is the only builder that sets interactive. Its three colour roles cover the filled
     * part, the unfilled part and the thumb.
     */
    private fun progress(x: Int, y: Int, width: Int) = SkinElement(
        id = "progress",
        type = "progress-bar",
        x = FlexibleInt.Value(x),
        y = FlexibleInt.Value(y),
        width = FlexibleInt.Value(width),
        height = FlexibleInt.Value(6),
        dataBinding = "playback.position",
        interactive = true,
        themeable = mapOf(
            "activeColor" to "progressActive",
            "inactiveColor" to "progressInactive",
            "thumbColor" to "primary",
        ),
    )

    /**
     * timeCurrent and timeTotal share a y and height so they form one row under the progress bar,
     * split by their opposite alignments.
     */
    private fun timeCurrent(x: Int, y: Int, width: Int, align: String) = SkinElement(
        id = "time-current",
        type = "text",
        x = FlexibleInt.Value(x),
        y = FlexibleInt.Value(y),
        width = FlexibleInt.Value(width),
        height = FlexibleInt.Value(20),
        dataBinding = "playback.currentTime",
        fontSize = 12,
        textAlign = align,
        themeable = mapOf("color" to "timeText"),
    )

    /**
     * It matches timeCurrent except for id and binding, so a change to one usually belongs in
     * both.
     */
    private fun timeTotal(x: Int, y: Int, width: Int, align: String) = SkinElement(
        id = "time-total",
        type = "text",
        x = FlexibleInt.Value(x),
        y = FlexibleInt.Value(y),
        width = FlexibleInt.Value(width),
        height = FlexibleInt.Value(20),
        dataBinding = "playback.totalTime",
        fontSize = 12,
        textAlign = align,
        themeable = mapOf("color" to "timeText"),
    )

    /**
     * The defaults suit the standard controls: 48 px buttons plus 16 px padding above and below
     * make exactly the 80 px height. Only landscape moves x, to put the bar under the text column.
     * The drive layouts raise the height to 140 for their 100 px buttons.
     */
    private fun controlBar(
        y: Int,
        width: FlexibleInt,
        children: List<SkinElement>,
        x: FlexibleInt = FlexibleInt.Value(0),
        gap: Int = 8,
        height: Int = 80,
    ) = SkinElement(
        id = "controls",
        type = "container",
        x = x,
        y = FlexibleInt.Value(y),
        width = width,
        height = FlexibleInt.Value(height),
        layoutDirection = "horizontal",
        gap = gap,
        padding = 16,
        children = children,
    )

    /**
     * Four 56 px buttons plus the 72 px play button take 296 px, and four 8 px gaps make 328,
     * leaving 32 px for padding in a 360-wide bar. That width is both the portrait canvas and the
     * landscape text column.
     */
    private fun standardControls(): List<SkinElement> = listOf(
        textButton("btn-prev", "prev-chapter", "|<", width = 56, height = 48, fontSize = 14),
        textButton("btn-back-30", "skip-backward-30", "-30s", width = 56, height = 48, fontSize = 14),
        textButton("btn-play", "toggle-play-pause", "Play", width = 72, height = 48, fontSize = 14),
        textButton("btn-fwd-30", "skip-forward-30", "+30s", width = 56, height = 48, fontSize = 14),
        textButton("btn-next", "next-chapter", ">|", width = 56, height = 48, fontSize = 14),
    )

    /**
     * The drive controls drop the chapter skips and use larger buttons and fonts. Play is widest
     * at 120.
     */
    private fun driveControls(): List<SkinElement> = listOf(
        textButton("btn-back-30", "skip-backward-30", "-30s", width = 100, height = 100, fontSize = 20),
        textButton("btn-play", "toggle-play-pause", "Play", width = 120, height = 100, fontSize = 22),
        textButton("btn-fwd-30", "skip-forward-30", "+30s", width = 100, height = 100, fontSize = 20),
    )

    /**
     * Buttons get FlexibleInt.Line and FlexibleInt.Auto instead of fixed coordinates, so their
     * placement comes from the enclosing horizontal container. Only width, height and font vary
     * between callers.
     */
    private fun textButton(
        id: String,
        action: String,
        label: String,
        width: Int,
        height: Int,
        fontSize: Int,
    ) = SkinElement(
        id = id,
        type = "button",
        x = FlexibleInt.Line,
        y = FlexibleInt.Auto,
        width = FlexibleInt.Value(width),
        height = FlexibleInt.Value(height),
        action = action,
        buttonText = label,
        fontSize = fontSize,
        buttonShape = "rounded",
        themeable = mapOf("tint" to "primary", "backgroundColor" to "surface"),
    )

    /**
     * It reuses the id title and the binding book.title, so one id names the title in every
     * layout. It is larger, at 48 high and 28 pt, and is always centred.
     */
    private fun driveTitle(x: Int, y: Int, width: Int) = SkinElement(
        id = "title",
        type = "text",
        x = FlexibleInt.Value(x),
        y = FlexibleInt.Value(y),
        width = FlexibleInt.Value(width),
        height = FlexibleInt.Value(48),
        dataBinding = "book.title",
        fontSize = 28,
        fontWeight = "bold",
        textAlign = "center",
        themeable = mapOf("color" to "text"),
    )

    /**
     * The exit button has a fixed 80x64 size and absolute coordinates because it sits outside the
     * control bar. It tints with the text role, whereas the bar buttons use primary.
     */
    private fun exitButton(x: Int, y: Int) = SkinElement(
        id = "btn-exit",
        type = "button",
        x = FlexibleInt.Value(x),
        y = FlexibleInt.Value(y),
        width = FlexibleInt.Value(80),
        height = FlexibleInt.Value(64),
        action = "exit-drive-mode",
        buttonText = "Exit",
        fontSize = 18,
        buttonShape = "rounded",
        themeable = mapOf("tint" to "text", "backgroundColor" to "surface"),
    )
}
