package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.player2.FlexibleInt
import com.draroren.librarian.domain.player2.SkinElement
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast

/**
 * Calculates actual pixel positions and sizes from FlexibleInt values.
 */
object LayoutCalculator {

    /**
     * Calculate the actual pixel position for an element.
     *
     * @param flexValue The FlexibleInt value for x or y
     * @param containerSize The container dimension (width for x, height for y)
     * @param elementSize The element dimension (width/height used with the position)
     * @param isLineLayout Whether the parent has line layout (for x="line" or y="line")
     * @return The calculated pixel position
     */
    fun calculatePosition(
        flexValue: FlexibleInt,
        containerSize: Int,
        elementSize: Int,
        isLineLayout: Boolean = false
    ): Int {
        // Auto and Center both centre the element. Integer division truncates, so a container of
        // 101 and an element of 20 give 40. When the element is larger than the container the
        // result is negative and is not clamped.
        return when (flexValue) {
            is FlexibleInt.Value -> flexValue.value
            is FlexibleInt.Auto -> (containerSize - elementSize) / 2
            is FlexibleInt.Line -> 0 // Line layout - position is calculated by calculateLineLayout
            is FlexibleInt.Max -> containerSize - elementSize
            is FlexibleInt.MaxMinus -> containerSize - elementSize - flexValue.minus
            // Positional values
            is FlexibleInt.Top -> 0
            is FlexibleInt.Bottom -> containerSize - elementSize
            is FlexibleInt.Center -> (containerSize - elementSize) / 2
        }
    }

    /**
     * Calculate the actual pixel size for an element.
     *
     * @param flexValue The FlexibleInt value for width or height
     * @param containerSize The container dimension
     * @return The calculated pixel size
     */
    fun calculateSize(
        flexValue: FlexibleInt,
        containerSize: Int
    ): Int {
        // Auto and Max both fill the container. MaxMinus or a negative Value can produce a
        // negative size here; only calculateDimensions and calculateReferenceDimensions clamp it
        // to zero.
        return when (flexValue) {
            is FlexibleInt.Value -> flexValue.value
            is FlexibleInt.Auto -> containerSize
            is FlexibleInt.Line -> 0
            is FlexibleInt.Max -> containerSize
            is FlexibleInt.MaxMinus -> containerSize - flexValue.minus
            // Positional values resolve to no size
            is FlexibleInt.Top, is FlexibleInt.Bottom, is FlexibleInt.Center -> 0
        }
    }

    /**
     * Calculate size for an element with aspect ratio constraint.
     *
     * @param element The element to calculate
     * @param containerWidth The container width
     * @param containerHeight The container height
     * @param scaleX The horizontal scale the element is rendered with
     * @param scaleY The vertical scale the element is rendered with
     * @return The calculated size in pixels
     */
    fun calculateDimensions(
        element: SkinElement,
        containerWidth: Int,
        containerHeight: Int,
        scaleX: Float = 1f,
        scaleY: Float = 1f
    ): CalculatedSize {
        var width = calculateSize(element.width, containerWidth)
        var height = calculateSize(element.height, containerHeight)

        // Arcs: If the element has an arc layout and size is auto, calculate based on radius
        val arcRadius = element.arcRadius
        val isLayoutArc = element.layoutDirection == "arc"

        // The arc override only applies when the direction is exactly "arc" and a radius is set. A
        // radius of 40 gives 80. It runs before the aspect-ratio step, so if only one side is
        // Auto, that side is recomputed from the ratio and the arc value is lost.
        if (isLayoutArc && arcRadius != null) {
            if (element.width is FlexibleInt.Auto) {
                width = (arcRadius * 2)
            }
            if (element.height is FlexibleInt.Auto) {
                height = (arcRadius * 2)
            }
        }

        // Apply aspect ratio if needed
        if (element.aspectRatio != null && element.aspectRatio > 0) {
            val widthAuto = element.width is FlexibleInt.Auto
            val heightAuto = element.height is FlexibleInt.Auto

            // The ratio is applied only when exactly one side is Auto. With both or neither Auto
            // the ratio is ignored.
            if (widthAuto xor heightAuto) {
                // If width is auto, calculate from height (using PHYSICAL height including scale)
                if (widthAuto) {
                    val renderedH = height * scaleY
                    // The ratio holds in rendered pixels, not skin units. For height 100, scaleY
                    // 2, scaleX 1 and ratio 1.5, the rendered height is 200 and the width is 300,
                    // so 300×1 / 200 = 1.5. Equal scales cancel out.
                    width = (renderedH * element.aspectRatio / scaleX).roundToInt()
                } else {
                    // If height is auto, calculate from width (using PHYSICAL width including scale)
                    val renderedW = width * scaleX
                    height = (renderedW / element.aspectRatio / scaleY).roundToInt()
                }
            }
        }

        // Clamps the negative results that calculateSize can return.
        return CalculatedSize(width.coerceAtLeast(0), height.coerceAtLeast(0))
    }

    /**
     * Reference dimensional calculation (unscaled) for hierarchical layout math.
     */
    fun calculateReferenceDimensions(
        element: SkinElement,
        containerWidth: Int,
        containerHeight: Int
    ): CalculatedSize {
        var width = calculateSize(element.width, containerWidth)
        var height = calculateSize(element.height, containerHeight)

        // Apply aspect ratio if needed (within the reference coordinate system)
        if (element.aspectRatio != null && element.aspectRatio > 0) {
            val widthAuto = element.width is FlexibleInt.Auto
            val heightAuto = element.height is FlexibleInt.Auto
            if (widthAuto xor heightAuto) {
                // Same rule without scale or arc handling. Height 100 with ratio 1.5 gives width
                // 150.
                if (widthAuto) width = (height * element.aspectRatio).roundToInt()
                else height = (width / element.aspectRatio).roundToInt()
            }
        }

        return CalculatedSize(width.coerceAtLeast(0), height.coerceAtLeast(0))
    }

    /**
     * Calculate positions for line layout.
     *
     * @param children The children of the container
     * @param containerWidth The container width
     * @param containerHeight The container height
     * @param layoutDirection "horizontal" or "vertical"
     * @param gap The gap between elements in pixels
     * @param padding The padding in pixels
     * @return List of calculated positions (elementId to x, y)
     */
    fun calculateLineLayout(
        children: List<SkinElement>,
        containerWidth: Int,
        containerHeight: Int,
        layoutDirection: String?,
        gap: Int,
        padding: Int,
        renderedContainerWidth: Float = containerWidth.toFloat(),
        renderedContainerHeight: Float = containerHeight.toFloat(),
        childScale: Float = 1f
    ): List<CalculatedPosition> {
        val isHorizontal = layoutDirection == "horizontal"
        val isVertical = layoutDirection == "vertical"

        // Any other direction, including null, yields no positions.
        if (!isHorizontal && !isVertical) return emptyList()

        // Filter elements that have line layout on the main axis
        val lineChildren = children.filter { child ->
            if (isHorizontal) child.x is FlexibleInt.Line
            else child.y is FlexibleInt.Line
        }

        if (lineChildren.isEmpty()) return emptyList()

        // IMPORTANT: We are laying out children within a possibly SCALED parent.
        // We calculate in the parent's "rendered" space (pixels on screen)
        // then convert back to direct skin coordinates at the end.

        val renderedContainerMain = if (isHorizontal) renderedContainerWidth else renderedContainerHeight
        
        // 1. Convert padding to rendered space
        val renderedPadding = padding * childScale
        // Can be negative when the padding exceeds the container. The spacing below then drops to
        // zero and children overflow.
        val availableRenderedSize = renderedContainerMain - 2 * renderedPadding

        // 2. Calculate total size of children in rendered space
        val renderedChildrenSizes = lineChildren.map { child ->
            val dims = calculateDimensions(
                child, 
                containerWidth, containerHeight, 
                scaleX = childScale,
                scaleY = childScale
            )
            // Skin dimension * childScale = final render size
            val skinSize = if (isHorizontal) dims.width else dims.height
            skinSize * childScale
        }
        val totalRenderedChildrenSize = renderedChildrenSizes.sum()

        // 3. Calculate spacing in rendered space
        var actualRenderedGap = 0f
        var actualRenderedSpacing = 0f

        // A gap of 0 spreads the free space over n+1 slots, with equal space before, between and
        // after the children. For 300 available, 180 of children and 3 children, the remaining 120
        // / 4 gives 30 each. A single child gets no extra space and sits at the padding.
        if (gap == 0) {
            // Distribute remaining space evenly in rendered space
            val totalRemainingRendered = availableRenderedSize - totalRenderedChildrenSize
            actualRenderedGap = if (lineChildren.size > 1) {
                (totalRemainingRendered / (lineChildren.size + 1)).coerceAtLeast(0f)
            } else {
                0f
            }
            // The leading space matches the gaps, which keeps the outer spaces equal to the inner
            // ones.
            actualRenderedSpacing = actualRenderedGap
        } else {
            // Use specified gap converted to rendered space
            actualRenderedGap = gap * childScale
            
            // Check if gaps exceed available space
            val totalGapSpaceRendered = actualRenderedGap * (lineChildren.size - 1)
            // For 300 available, 180 of children and 2 gaps of 20, the remaining 80 is split as 40
            // before the group, which centres it. If the children and gaps don't fit, the group
            // starts at the padding and runs past the end.
            val totalRemainingRendered = availableRenderedSize - totalRenderedChildrenSize - totalGapSpaceRendered
            actualRenderedSpacing = if (totalRemainingRendered > 0) totalRemainingRendered / 2 else 0f
        }

        // 4. Calculate positions in rendered space
        val results = mutableListOf<CalculatedPosition>()
        var currentOffsetRendered = renderedPadding + actualRenderedSpacing

        // The main-axis offset is divided by childScale because the renderer multiplies the skin
        // position by that scale. The cross axis is resolved from the child's own x or y against
        // the unscaled container.
        lineChildren.forEachIndexed { index, child ->
            val renderedSize = renderedChildrenSizes[index]
            
            // Convert current offset from rendered space back to SKIN coordinates 
            // because final position will also be scaled by parent's multiplier.
            // Pos_final = (Pos_skin).toInt() * parentScale.
            // If we want Pos_final = targetRenderedOffset, then Pos_skin = targetRenderedOffset / parentScale.
            val x = if (isHorizontal) (currentOffsetRendered / childScale).toInt()
                    else calculatePosition(
                        child.x, containerWidth,
                        calculateDimensions(child, containerWidth, containerHeight, scaleX=childScale, scaleY=childScale).width
                    )
                    
            // toInt truncates, so a fractional offset loses up to one skin unit per child.
            val y = if (isVertical) (currentOffsetRendered / childScale).toInt()
                    else calculatePosition(
                        child.y, containerHeight,
                        calculateDimensions(child, containerWidth, containerHeight, scaleX=childScale, scaleY=childScale).height
                    )

            results.add(CalculatedPosition(
                child.id,
                x,
                y
            ))
            
            // Advance offset in rendered space
            currentOffsetRendered += renderedSize + actualRenderedGap
        }

        return results
    }

    /**
     * Calculate positions for arc layout.
     *
     * @param children The children in the arc
     * @param containerWidth The container width
     * @param containerHeight The container height
     * @param radius The arc radius in pixels
     * @param startAngle Start angle in degrees (0 = top, 90 = right, 180 = bottom, 270 = left)
     * @param endAngle End angle in degrees
     * @return List of calculated positions
     */
    fun calculateArcLayout(
        children: List<SkinElement>,
        containerWidth: Int,
        containerHeight: Int,
        renderedContainerWidth: Float,
        renderedContainerHeight: Float,
        radius: Int,
        startAngle: Float,
        endAngle: Float,
        childScale: Float = 1f
    ): List<CalculatedPosition> {
        if (children.isEmpty()) return emptyList()

        // Filter children that should be in the arc
        val arcChildren = children.filter { it.arcAngle != null || it.type == "button" }
        // Only children with an explicit arcAngle or of type "button" take part. The rest get no
        // position from this method.
        if (arcChildren.isEmpty()) return emptyList()

        // Use the RENDERED center as the anchor point
        val centerXRendered = renderedContainerWidth / 2f
        val centerYRendered = renderedContainerHeight / 2f

        // Radius is in Skin Coordinates, so we must scale it to get rendered distance
        val effectiveRadius = radius * childScale

        // Calculate angle step if no explicit angles
        val angleStep = if (arcChildren.size > 1) {
            (endAngle - startAngle) / (arcChildren.size - 1)
        } else {
            // A single child is placed at startAngle. For 0 to 180 with 3 children the step is 90,
            // giving 0, 90 and 180. Children with an explicit arcAngle still take up an index slot
            // in this spacing.
            0f
        }

        // Subtracting 90 makes angle 0 give cos 0 and sin −1, which is directly above the centre
        // when y grows downward. Angles increase clockwise, so 90 is to the right.
        return arcChildren.mapIndexed { index, child ->
            // 1. Determine unrotated angle
            val angle = child.arcAngle ?: (startAngle + index * angleStep)

            // 2. Transform angle to match coordinate system (-90 shift for 12 o'clock start)
            val angleRad = (angle - 90.0) * Math.PI / 180.0

            // 3. Find size of this child (skin coordinates)
            val dims = calculateDimensions(child, containerWidth, containerHeight, scaleX=childScale, scaleY=childScale)
            // The children are rendered at Element_Skin_Size * childScale
            val elementW = dims.width * childScale
            val elementH = dims.height * childScale

            // 4. Calculate center position in RENDERED units
            val rCenterX = centerXRendered + (effectiveRadius * cos(angleRad).toFloat())
            // With radius 50, childScale 2 and angle 90, the centre is offset by (100, 0) rendered
            // pixels.
            val rCenterY = centerYRendered + (effectiveRadius * sin(angleRad).toFloat())

            // 5. Convert rendered center to TOP-LEFT skin coordinate
            val x = ((rCenterX - (elementW / 2f)) / childScale).toInt()
            // Half the rendered size is subtracted to get the top-left corner, then the result is
            // divided back to skin units. toInt truncates toward zero, so negative positions round
            // up.
            val y = ((rCenterY - (elementH / 2f)) / childScale).toInt()

            CalculatedPosition(
                elementId = child.id,
                x = x,
                y = y
            )
        }
    }

    data class CalculatedPosition(
        val elementId: String,
        val x: Int,
        val y: Int
    )

    data class CalculatedSize(
        val width: Int,
        val height: Int
    )
}
