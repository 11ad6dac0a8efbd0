package com.draroren.librarian.domain.player2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property name is its JSON key (customImage is read from "image"), so renaming one stops
 * existing skin files from reading that setting. Only id and type are required; every other key may
 * be left out and takes its default. Geometry defaults to FlexibleInt.Value(0). A null means the skin
 * set nothing, which is different from a real default such as anchor "top-left", zero offsets or
 * visible true. Elements nest through children, so one element can describe a whole subtree.
 */
@Serializable
data class SkinElement(
    val id: String,
    val type: String,
    @Serializable(FlexibleIntSerializer::class) val x: FlexibleInt = FlexibleInt.Value(0),
    @Serializable(FlexibleIntSerializer::class) val y: FlexibleInt = FlexibleInt.Value(0),
    @Serializable(FlexibleIntSerializer::class) val width: FlexibleInt = FlexibleInt.Value(0),
    @Serializable(FlexibleIntSerializer::class) val height: FlexibleInt = FlexibleInt.Value(0),
    val anchor: String = "top-left",
    val positionMode: String? = null,
    val offsetX: Int = 0,
    val offsetY: Int = 0,
    val visible: Boolean = true,
    val visibleBinding: String? = null,
    val stateBinding: String? = null,
    val debug: Boolean = false,
    val themeable: Map<String, String>? = null,
    @SerialName("image") val customImage: String? = null,
    val nightImage: String? = null,         // night-mode specific image name
    val foregroundImage: String? = null,
    val gestures: GestureMap? = null,
    val dataBinding: String? = null,
    val contentAnimation: AnimationTrigger? = null,
    val textFormat: String? = null,
    val fontFamily: String? = null,
    val maxLines: Int? = null,
    val fontSize: Int? = null,
    val fontWeight: String? = null,
    val textAlign: String? = null,
    val scrolling: ScrollConfig? = null,
    val textShadow: TextShadowConfig? = null,
    val textGlow: TextGlowConfig? = null,
    val action: String? = null,
    val images: Map<String, String>? = null,
    val nightImages: Map<String, String>? = null,
    val interactive: Boolean? = null,
    val iconStyle: String? = null,
    val buttonShape: String? = null,
    val buttonPadding: Int? = null,
    val buttonText: String? = null,
    val buttonTextSize: Int? = null,
    val buttonLayout: String? = null,
    val progressBarStyle: String? = null,
    val progressBarMode: String? = null,
    val waveAmplitude: Int? = null,
    val waveLength: Int? = null,
    val waveSpeed: Int? = null,
    val decorativeImages: List<DecorativeImage>? = null,
    val backgroundMode: String? = null,
    val backgroundColor: String? = null,
    val backgroundCornerRadius: Int? = null,
    val backgroundFade: String? = null,
    val backgroundFadeAmount: Float? = null,
    val backgroundGradient: GradientDefinition? = null,
    val backgroundGradientDark: GradientDefinition? = null,  // optional dark-mode override of backgroundGradient
    val contentScale: String? = null,
    val children: List<SkinElement>? = null,
    val layoutDirection: String? = null,
    val gap: Int? = null,                   // spacing between children
    val padding: Int? = null,
    val arcRadius: Int? = null,
    val arcStartAngle: Float? = null,
    val arcEndAngle: Float? = null,
    val arcAngle: Float? = null,
    val imageShape: String? = null,
    val aspectRatio: Float? = null,
    val maxChildScale: Float? = null,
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
    val galleryInfoAboveImage: Boolean? = null,
)
