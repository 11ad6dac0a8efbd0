package com.draroren.librarian.domain.player2

/**
 * Pure, immutable-tree operations over the nested skin element layout. Every
 * function returns a NEW tree and never mutates its inputs (the element types are
 * immutable data classes).
 */
object SkinTreeEditor {

    const val BACKGROUND_ID = "background"

    fun findByPath(roots: List<SkinElement>, path: ElementPath): SkinElement? {
        // An empty path matches nothing.
        if (path.isEmpty) return null
        val head = roots.firstOrNull { it.id == path.ids.first() } ?: return null
        val rest = path.ids.drop(1)
        return if (rest.isEmpty()) head else findByPath(head.children.orEmpty(), ElementPath(rest))
    }

    /** Returns a new tree with [transform] applied to the element at [path]. */
    fun updateByPath(
        roots: List<SkinElement>,
        path: ElementPath,
        transform: (SkinElement) -> SkinElement,
    ): List<SkinElement> {
        if (path.isEmpty) return roots
        val head = path.ids.first()
        val rest = path.ids.drop(1)
        // Every sibling whose id matches head is transformed, whereas findByPath stops at the
        // first match.
        return roots.map { el ->
            if (el.id != head) return@map el
            if (rest.isEmpty()) {
                transform(el)
            } else {
                el.copy(children = updateByPath(el.children.orEmpty(), ElementPath(rest), transform))
            }
        }
    }

    /** Returns a new tree with the element at [path] removed. */
    fun removeByPath(roots: List<SkinElement>, path: ElementPath): List<SkinElement> {
        if (path.isEmpty) return roots
        val head = path.ids.first()
        val rest = path.ids.drop(1)
        return if (rest.isEmpty()) {
            // Drops every root with this id, not only the first one.
            roots.filterNot { it.id == head }
        } else {
            roots.map { el ->
                if (el.id != head) el
                else el.copy(children = removeByPath(el.children.orEmpty(), ElementPath(rest)))
            }
        }
    }

    /** Inserts [element] under [parent] (null = root). When [index] is null it is
     *  appended. Returns a new tree. */
    fun insert(
        roots: List<SkinElement>,
        parent: ElementPath?,
        element: SkinElement,
        index: Int? = null,
    ): List<SkinElement> {
        if (parent == null || parent.isEmpty) {
            val list = roots.toMutableList()
            // An out-of-range index is clamped, so a negative one inserts at the front and one
            // past the end appends.
            val at = (index ?: list.size).coerceIn(0, list.size)
            list.add(at, element)
            return list
        }
        // If parent matches no element, updateByPath returns the tree unchanged and element is not
        // added anywhere.
        return updateByPath(roots, parent) { newParent ->
            val kids = newParent.children.orEmpty().toMutableList()
            val at = (index ?: kids.size).coerceIn(0, kids.size)
            kids.add(at, element)
            newParent.copy(children = kids)
        }
    }

    /**
     * Moves the element at [from] into [toParent] (null = root) at [index] (null =
     * append). A move into the element's own subtree ([toParent] starting with
     * [from]) is rejected and returns the tree unchanged.
     */
    fun move(
        roots: List<SkinElement>,
        from: ElementPath,
        toParent: ElementPath?,
        index: Int? = null,
    ): List<SkinElement> {
        val element = findByPath(roots, from) ?: return roots
        // Checked against the original tree, because a destination inside the moved subtree would
        // no longer exist once that subtree is removed.
        if (toParent != null && toParent.startsWith(from)) return roots
        // Paths are id-based, so removing the source never shifts toParent. The index, however,
        // counts positions in the list after the source is gone.
        val withoutSrc = removeByPath(roots, from)
        return insert(withoutSrc, toParent, element, index)
    }

    /** Returns a new tree with every element in [paths] removed. */
    fun removeElements(roots: List<SkinElement>, paths: List<ElementPath>): List<SkinElement> =
        paths.fold(roots) { tree, path -> removeByPath(tree, path) }

    /** Returns a new tree with the element at [path] placed at [x],[y] and sized [width]x[height]. */
    fun resizeElement(roots: List<SkinElement>, path: ElementPath, x: Int, y: Int, width: Int, height: Int): List<SkinElement> =
        updateByPath(roots, path) {
            it.copy(x = FlexibleInt.Value(x), y = FlexibleInt.Value(y), width = FlexibleInt.Value(width), height = FlexibleInt.Value(height))
        }

    /** Moves the element at [path] to the end of the container whose id is [containerId]; unchanged if there is none. */
    fun reparentElement(roots: List<SkinElement>, path: ElementPath, containerId: String): List<SkinElement> {
        val container = allWithPaths(roots).firstOrNull { it.second.id == containerId }?.first ?: return roots
        return move(roots, path, container)
    }

    /** Every (path, element) in the tree, depth-first. */
    fun allWithPaths(roots: List<SkinElement>, prefix: List<String> = emptyList()): List<Pair<ElementPath, SkinElement>> {
        val out = ArrayList<Pair<ElementPath, SkinElement>>()
        for (el in roots) {
            val ids = prefix + el.id
            out.add(ElementPath(ids) to el)
            el.children?.let { out.addAll(allWithPaths(it, ids)) }
        }
        return out
    }

    /** A unique id derived from [base], e.g. `combiner`, `combiner-2`. */
    fun uniqueId(roots: List<SkinElement>, base: String): String {
        // Ids from all depths are collected, so the result is unique across the whole tree. With
        // combiner and combiner-2 taken, base combiner yields combiner-3.
        val used = allWithPaths(roots).map { it.second.id }.toSet()
        if (base !in used) return base
        var i = 2
        while ("$base-$i" in used) i++
        return "$base-$i"
    }

    /**
     * A unique id derived from [base], treating [excludedId] as free even though
     * it is still in the tree.
     */
    fun uniqueIdExcluding(roots: List<SkinElement>, base: String, excludedId: String): String {
        // Lets a renamed element keep its current id, so a base equal to excludedId comes back
        // unchanged.
        val used = allWithPaths(roots).map { it.second.id }.toMutableSet().apply { remove(excludedId) }
        if (base !in used) return base
        var i = 2
        while ("$base-$i" in used) i++
        return "$base-$i"
    }

    /**
     * Ensures a transparent full-size `rectangle` element with id [BACKGROUND_ID]
     * exists at the front of [roots]. Idempotent: a no-op when one already exists
     * among the roots.
     */
    fun ensureBackgroundElement(roots: List<SkinElement>): List<SkinElement> {
        // Only top-level ids are checked, so a nested element with this id does not count.
        if (roots.any { it.id == BACKGROUND_ID }) return roots
        val bg = SkinElement(
            id = BACKGROUND_ID,
            type = "rectangle",
            x = FlexibleInt.Value(0),
            y = FlexibleInt.Value(0),
            width = FlexibleInt.Max,
            height = FlexibleInt.Max,
            backgroundColor = "#00000000",
        )
        return listOf(bg) + roots
    }

    /** Get the element list for a [LayoutMode] from a manifest. */
    fun elementsFor(manifest: SkinManifest, mode: LayoutMode): List<SkinElement> = when (mode) {
        LayoutMode.PORTRAIT -> manifest.layout.portrait
        LayoutMode.LANDSCAPE -> manifest.layout.landscape
        // Drive layouts are optional, and absent ones read as empty.
        LayoutMode.DRIVE_PORTRAIT -> manifest.layout.drivePortrait.orEmpty()
        LayoutMode.DRIVE_LANDSCAPE -> manifest.layout.driveLandscape.orEmpty()
    }

    /** Returns a manifest with [elements] set for [mode]. */
    fun withElementsFor(manifest: SkinManifest, mode: LayoutMode, elements: List<SkinElement>): SkinManifest {
        val lo = manifest.layout
        val newLayout = when (mode) {
            LayoutMode.PORTRAIT -> lo.copy(portrait = elements)
            LayoutMode.LANDSCAPE -> lo.copy(landscape = elements)
            LayoutMode.DRIVE_PORTRAIT -> lo.copy(drivePortrait = elements)
            LayoutMode.DRIVE_LANDSCAPE -> lo.copy(driveLandscape = elements)
        }
        return manifest.copy(layout = newLayout)
    }
}
