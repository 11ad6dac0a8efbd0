package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * Serializable description of one skin element, with its fields and their defaults.
 */
@Serializable
data class SkinElement(
    // Required
    val id: String,
    val type: String,

    // Position & size
    val x: FlexibleInt = FlexibleInt.Value(0),
    val y: FlexibleInt = FlexibleInt.Value(0),
    val width: FlexibleInt = FlexibleInt.Value(0),
    val height: FlexibleInt = FlexibleInt.Value(0),

    // Optional positioning
    val anchor: String = "top-left",
    val positionMode: String? = null, // null=inherit from parent, "absolute", "relative"
    val offsetX: Int = 0,
    val offsetY: Int = 0,

    // Visibility
    val visible: Boolean = true,
    val visibleBinding: String? = null,
    /** Named animation state this element binds to. */
    val stateBinding: String? = null,
    /** Show dashed border, label, and coordinates in edit mode */
    val debug: Boolean = false,

    // Themeable overrides (keys depend on element type)
    val themeable: Map<String, String>? = null,

    // Custom image (for type=image) — asset-pack relative path or URI
    val customImage: String? = null,
    // Alternate image shown in the "night" state
    val nightImage: String? = null,

    // Foreground image — drawn above [customImage]
    val foregroundImage: String? = null,

    // Gestures — maps subAreaId → action URI or shortcut name (for type=subArea)
    val gestures: GestureMap? = null,

    // Data binding (for type=text or type=button)
    val dataBinding: String? = null,

    // Content enter/exit animations (for type=text elements)
    val contentAnimation: AnimationTrigger? = null,

    // Text format override (for type=text)
    val textFormat: String? = null,

    // Font override (for type=text, type=button) — Google Font name or Android generic ("sans-serif", "serif", "monospace")
    val fontFamily: String? = null,

    // Max lines constraint (for type=text)
    val maxLines: Int? = null,

    // Font size in points (for type=text)
    val fontSize: Int? = null,

    // Font weight (for type=text) — "Thin", "ExtraLight", "Light", "Normal", "Medium", "SemiBold", "Bold", "ExtraBold", "Black", "Italic"
    val fontWeight: String? = null,

    // Text alignment (for type=text) — "left", "center", "right"
    val textAlign: String? = null,

    // Marquee scrolling (for type=text)
    val scrolling: ScrollConfig? = null,

    // Text shadow (for type=text)
    val textShadow: TextShadowConfig? = null,

    // Text glow (for type=text)
    val textGlow: TextGlowConfig? = null,

    // Single tap action (for type=button) — an action URI string (e.g. "navigate:b", "vanilla:home", "context:playPause", "none")
    val action: String? = null,
    // Icon variants (for type=button) — maps icon names to image URIs/paths
    val images: Map<String, String>? = null,

    // Night mode icon variants (for type=button)
    val nightImages: Map<String, String>? = null,

    // Toggle (for type=button) — whether the button responds to tap
    val interactive: Boolean? = null,
    // Icon style (for type=button) — "outlined", "filled"
    val iconStyle: String? = null,
    // Button shape (for type=button) — "circle", "rounded", "square", "pill"
    val buttonShape: String? = null,
    // Icon padding (for type=button)
    val buttonPadding: Int? = null,
    // Text label (for type=button) — "none", "above", "below"
    val buttonText: String? = null,
    // Text size (for type=button)
    val buttonTextSize: Int? = null,
    // Layout direction (for type=button) — "default", "arc-up", "arc-down"
    val buttonLayout: String? = null,

    // Progress bar (for type=subArea)
    val progressBarStyle: String? = null,    // null/"normal", "squiggly", "segmented"
    val progressBarMode: String? = null,     // "absolute" or "count"
    val waveAmplitude: Int? = null,          // Squiggly wave amplitude
    val waveLength: Int? = null,             // Squiggly wave length
    val waveSpeed: Int? = null,              // Squiggly wave speed

    // Decorative images (for type=group) — array of floating decoration images
    val decorativeImages: List<DecorativeImage>? = null,

    // Group background (for type=group)
    val backgroundMode: String? = null,       // "transparent", "solid", "gradient"
    val backgroundColor: String? = null,      // "theme", "theme-alt", or custom hex — for solid mode
    val backgroundCornerRadius: Int? = null,
    val backgroundFade: String? = null,       // "third", "two-thirds", "full"
    val backgroundFadeAmount: Float? = null,  // Opacity at fade edges
    val backgroundGradient: GradientDefinition? = null,
    val backgroundGradientDark: GradientDefinition? = null,

    // Image scale mode (for type=image)
    val contentScale: String? = null,  // "crop" or "fit"

    // Group children (for type=group)
    val children: List<SkinElement>? = null,
    val layoutDirection: String? = null,    // "vertical" or "horizontal"
    val gap: Int? = null,                   // Gap between children in pt
    val padding: Int? = null,               // All-around padding in pt
    val arcRadius: Int? = null,             // Arc radius in pt
    val arcStartAngle: Float? = null,       // Arc start angle in degrees
    val arcEndAngle: Float? = null,         // Arc end angle in degrees
    val arcAngle: Float? = null,            // Shorthand arc angle in degrees

    // Image masking (for type=image)
    val imageShape: String? = null,         // null/"rect" = rectangle, "circle" = circle/ellipse mask
    val aspectRatio: Float? = null,         // General aspect ratio (null = free)
    val maxChildScale: Float? = null,       // Max share of group's cross-axis the child can occupy

    // Gallery source — image, button, sub-area
    val coverSource: String? = null,        // "cover", "shuffle", "loop", "swipe"
    val galleryOrder: String? = null,       // Shuffle order policy: "random", "alphabetical"
    val galleryStart: String? = null,       // Loop start image name from the asset pack
    val galleryFollow: String? = null,      // Swipe follow shape: "none", "squish", "peek"
    val galleryRotationSeconds: Int? = null,// Shuffle rotation interval in seconds
    val galleryShowIndex: Boolean? = null,  // Swipe only: show the i/N counter
    val galleryIncludeCover: Boolean? = null,// Swipe only: cover is image 1
    val galleryDedupe: String? = null,      // "off", "list": dedupe against the album list
    val gallerySwipeAxis: String? = null,   // Swipe only: gesture axis: "auto", "h", "v"
    val galleryShowFilename: Boolean? = null,// Show the image filename
    val galleryInfoAboveImage: Boolean? = null // Swipe only: filename above vs below the image
)
