package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * One element of a skin; only id and type are required. Every other property has a default, so
 * kotlinx.serialization decodes input that omits it using that default: an element that gives only
 * id and type is visible, sits at 0,0 with the "top_left" anchor, and is 30 by 30. Nullable
 * properties default to null, meaning not set. A new property needs a default too, or input
 * written without it fails to decode. Children holds nested SkinElements of the same shape, so
 * groups can nest to any depth.
 */
@Serializable
data class SkinElement(
    // === Identity ===
    val id: String,
    val type: String,

    // === Position ===
    val x: FlexibleInt = FlexibleInt(0),
    val y: FlexibleInt = FlexibleInt(0),
    val width: FlexibleInt = FlexibleInt(30),
    val height: FlexibleInt = FlexibleInt(30),
    val anchor: String = "top_left",
    val positionMode: String? = null,
    val offsetX: Int = 0,
    val offsetY: Int = 0,

    // === Visibility & Binding ===
    val visible: Boolean = true,
    val visibleBinding: String? = null,
    val stateBinding: String? = null,
    val debug: Boolean = false,
    val themeable: Map<String, String>? = null,

    // === Static Media (optional) ===
    val customImage: String? = null,
    val nightImage: String? = null,

    // === Foreground image ===
    val foregroundImage: String? = null,

    // === Gestures ===
    val gestures: GestureMap? = null,

    // === Data Binding ===
    val dataBinding: String? = null,
    val contentAnimation: AnimationTrigger? = null,

    // === Text ===
    val textFormat: String? = null,
    val fontFamily: String? = null,
    val maxLines: Int? = null,
    val fontSize: Int? = null,
    val fontWeight: String? = null,
    val textAlign: String? = null,
    val scrolling: ScrollConfig? = null,
    val textShadow: TextShadowConfig? = null,
    val textGlow: TextGlowConfig? = null,

    // === Button ===
    val action: String? = null,

    // === Buttons Group ===
    val images: Map<String, String>? = null,
    val nightImages: Map<String, String>? = null,
    val interactive: Boolean? = null,
    val iconStyle: String? = null,

    // === Button shape ===
    val buttonShape: String? = null,

    // === Button content ===
    val buttonPadding: Int? = null,
    val buttonText: String? = null,
    val buttonTextSize: Int? = null,
    val buttonLayout: String? = null,

    // === Progress ===
    val progressBarStyle: String? = null,
    val progressBarMode: String? = null,
    val waveAmplitude: Int? = null,
    val waveLength: Int? = null,
    val waveSpeed: Int? = null,

    // === Decorative Images ===
    val decorativeImages: List<DecorativeImage>? = null,

    // === Background Fill ===
    val backgroundMode: String? = null,
    val backgroundColor: String? = null,
    val backgroundCornerRadius: Int? = null,
    val backgroundFade: String? = null,
    val backgroundFadeAmount: Float? = null,
    val backgroundGradient: GradientDefinition? = null,
    val backgroundGradientDark: GradientDefinition? = null,
    val contentScale: String? = null,

    // === Group/Layout ===
    val children: List<SkinElement>? = null,
    val layoutDirection: String? = null,
    val gap: Int? = null,
    val padding: Int? = null,

    // === Arc layout params ===
    val arcRadius: Int? = null,
    val arcStartAngle: Float? = null,
    val arcEndAngle: Float? = null,
    val arcAngle: Float? = null,

    // === Snapshot Artwork Presentation ===
    val imageShape: String? = null,
    val aspectRatio: Float? = null,
    val maxChildScale: Float? = null,

    // === Collection Gallery ===
    val coverSource: String? = null,
    val galleryOrder: String? = null,
    val galleryStart: String? = null,
    val galleryFollow: String? = null,
    val galleryRotationSeconds: Int? = null,
    val galleryShowIndex: Boolean? = null,
    val galleryIncludeCover: Boolean? = null,
    val galleryDedupe: String? = null,
    val gallerySwipeAxis: String? = null,
    val galleryShowFilename: Boolean? = null,
    val galleryInfoAboveImage: Boolean? = null
)
