/*
 * Keeps an editable arena layout in Compose state and applies edits as pure transforms of an
 * immutable ArenaDefinition through mutate, which pushes the prior definition onto a capped undo
 * stack unless a gesture is open. Pieces are addressed by ArenaItem values holding a kind and, for
 * most kinds, a list index. Lookups, hit tests and list transforms resolve that index against the
 * current definition and treat an out-of-range index as absent. Selection, clipboard and a
 * one-entry validation cache sit beside the document, and after undo or redo the selection is
 * pruned of pieces that no longer resolve. Top-level extensions at the end supply the centring,
 * resizing and list-replacement helpers the class uses.
 */
package io.rennetec.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.rennetec.game.ArenaDefinition
import io.rennetec.game.ArenaLayout
import io.rennetec.game.BoostPad
import io.rennetec.game.Current
import io.rennetec.game.GameConstants
import io.rennetec.game.Geyser
import io.rennetec.game.Heading
import io.rennetec.game.Obstacle
import io.rennetec.game.Ramp
import io.rennetec.game.Shallow
import io.rennetec.game.Vector2
import io.rennetec.game.Whirlpool
import kotlin.math.roundToInt

/**
 * Owns the authored definition, undo/redo history, the selection, and every
 * mutation the editor can make.
 */
class ArenaEditor(initial: ArenaDefinition = ArenaLayout.active) {

    /** The layout being edited. */
    var definition by mutableStateOf(initial)
        /**
         * Only the editor writes the document, so every change passes through mutate, undo, redo
         * or load and the history stays consistent with what is shown.
         */
        private set

    /**
     * The primary selected piece. It may hold an index that no longer resolves after an edit;
     * selectedItems filters such items out, and dropDanglingSelection clears them after undo and
     * redo.
     */
    var selection by mutableStateOf<ArenaItem?>(null)

    /** Extra selected pieces, beyond [selection]. */
    val alsoSelected = mutableStateListOf<ArenaItem>()

    /**
     * When true, moveTo, resize, add and paste round their target point to the nearest multiple of
     * SNAP_STEP after clamping it into the arena. moveSelectionBy, typed positions and duplicates
     * of sized pieces are not snapped.
     */
    var snapToGrid by mutableStateOf(true)

    /**
     * The definition isDirty compares against: set by the constructor, load and markSaved, and
     * restored by revert.
     */
    private var baseline: ArenaDefinition = initial

    /**
     * Definitions to step back to, oldest first; record trims it to HISTORY_LIMIT by dropping the
     * oldest entry.
     */
    private val undoStack = mutableStateListOf<ArenaDefinition>()
    /**
     * Definitions undone and not yet redone; any newly recorded step clears it.
     */
    private val redoStack = mutableStateListOf<ArenaDefinition>()

    /**
     * Both stacks are snapshot-state lists, so these reads in composition track history changes.
     */
    val canUndo get() = undoStack.isNotEmpty()
    val canRedo get() = redoStack.isNotEmpty()

    /** True when there is something to lose by reloading. */
    val isDirty: Boolean get() = definition != baseline

    // ---- History ----------------------------------------------------------

    // The state from before the open gesture, if any. While it is set,
    // `mutate` records nothing on the undo stack.
    private var gestureOrigin: ArenaDefinition? = null

    /**
     * Pushes one history step and drops the oldest entry once the stack exceeds HISTORY_LIMIT
     * (64). The redo stack is emptied because a new edit starts a new branch, and the undone
     * states can no longer be reached by redo.
     */
    private fun record(previous: ArenaDefinition) {
        undoStack += previous
        if (undoStack.size > HISTORY_LIMIT) undoStack.removeAt(0)
        redoStack.clear()
    }

    /**
     * Central write path for edits. It applies transform to the current definition and, if the
     * result differs by equals, records the old state and publishes the new one.
     */
    private fun mutate(transform: (ArenaDefinition) -> ArenaDefinition) {
        val previous = definition
        val next = transform(previous)
        // An unchanged result returns here without touching history, for example a replaced or
        // without call on an out-of-range index. No-op clicks therefore leave no empty undo steps,
        // and the redo stack survives them.
        if (next == previous) return
        // Inside a gesture the pre-gesture state was captured once by
        // `beginGesture`, and `endGesture` records it.
        if (gestureOrigin == null) record(previous)
        definition = next
    }

    /**
     * Open an undoable gesture. Everything `mutate`s applied between this
     * and the matching `endGesture` collapses into a single history step,
     * recorded against the state as it was *here*.
     */
    fun beginGesture() { gestureOrigin = gestureOrigin ?: definition }

    /**
     * Closing without an open gesture is a no-op. A second beginGesture while one is open keeps
     * the earlier origin, so a single endGesture closes both.
     */
    fun endGesture() {
        val origin = gestureOrigin ?: return
        gestureOrigin = null
        // Compared against the live definition, so dragging a piece away and back to exactly where
        // it started leaves no history entry even though mutate ran many times.
        if (origin != definition) record(origin)
    }

    /**
     * Ends any open gesture first so that its changes become the step this call undoes, then moves
     * the current definition onto the redo stack.
     */
    fun undo() {
        endGesture() // an open gesture becomes its own step first
        // With nothing to undo the document stays as it is, though an open gesture has still been
        // closed above.
        val previous = undoStack.removeLastOrNull() ?: return
        redoStack += definition
        definition = previous
        // Selection indexes now refer to the restored lists, so pieces that no longer exist there
        // are dropped. A surviving index may now name a different piece of the same kind.
        dropDanglingSelection()
    }

    /**
     * Mirror of undo. The current state goes back onto the undo stack without passing through
     * record, so the remaining redo entries are kept.
     */
    fun redo() {
        endGesture()
        val next = redoStack.removeLastOrNull() ?: return
        undoStack += definition
        definition = next
        dropDanglingSelection()
    }

    /** Replace the whole document and reset the history. */
    fun load(next: ArenaDefinition) {
        // Drops any open gesture without recording it, since the history it would join is being
        // discarded.
        gestureOrigin = null
        undoStack.clear()
        redoStack.clear()
        definition = next
        // The loaded document becomes the clean state, so isDirty is false right after load and
        // after revert.
        baseline = next
        selection = null
        alsoSelected.clear()
    }

    /** Discard every change made since the last save or load. */
    fun revert() = load(baseline)

    // ---- Selection --------------------------------------------------------

    /** Every live piece of the selection: the primary first, then `alsoSelected`. */
    val selectedItems: List<ArenaItem>
        get() = (listOfNotNull(selection) + alsoSelected).filter { boundsOf(it) != null }

    /**
     * Does not check that the item still resolves, unlike selectedItems.
     */
    fun isSelected(item: ArenaItem) = item == selection || alsoSelected.contains(item)

    /** Select one piece, dropping whatever was selected before. */
    fun select(item: ArenaItem?) {
        // Passing null clears the selection the same way clearSelection does.
        selection = item
        alsoSelected.clear()
    }

    /**
     * Shift-click: add or remove one piece from the selection. The first
     * piece promotes to [selection] rather than sitting in [alsoSelected].
     */
    fun toggleSelection(item: ArenaItem) {
        // Cases are tried in order. Example: with selection A and alsoSelected [B, C], toggling A
        // makes B primary and leaves [C]. Toggling C instead leaves [B], and toggling an
        // unselected D appends it.
        when {
            item == selection -> selection = alsoSelected.removeFirstOrNull()
            alsoSelected.contains(item) -> alsoSelected.remove(item)
            selection == null -> selection = item
            else -> alsoSelected += item
        }
    }

    fun clearSelection() {
        selection = null
        alsoSelected.clear()
    }

    // ---- Move, selection-wide --------------------------------------------

    /**
     * Slide every selected piece by the same delta as one undoable step.
     * Each piece is kept inside the arena on its own.
     */
    fun moveSelectionBy(delta: Vector2) {
        // Snapshot of live pieces, taken before any change so that all targets are computed from
        // the same starting positions.
        val items = selectedItems
        // A zero delta or an empty selection returns without a history step.
        if (items.isEmpty() || (delta.x == 0f && delta.y == 0f)) return
        // Targets are absolute centres: each piece's current centre plus delta, clamped to the
        // arena separately. A piece at the edge stops there while the others keep moving, so the
        // group's shape can change. Example: delta (50, 0) moves a centre at ARENA_WIDTH − 20 only
        // to ARENA_WIDTH.
        val targets = items.mapNotNull { item ->
            centerOf(item)?.let { item to clampToArena(Vector2(it.x + delta.x, it.y + delta.y)) }
        }
        if (targets.isEmpty()) return
        // Folding withCenter over the targets yields one new definition, so mutate records the
        // whole move as a single undo step. Moving does not reorder lists, so every index stays
        // valid through the fold.
        mutate { start ->
            targets.fold(start) { acc, (item, center) -> withCenter(acc, item, center) }
        }
    }

    // ---- Delete -----------------------------------------------------------

    /** Delete every removable piece in the selection as a single undoable step. */
    fun removeSelected() {
        // Fixed pieces are skipped, so a selection holding only fixed pieces removes nothing.
        val removable = selectedItems.filter { it.isRemovable() }
        if (removable.isEmpty()) return
        // Descending order, so removing one piece cannot shift the index
        // another of them still needs.
        val doomed = removable.sortedWith(ArenaItemDescendingIndexOrder<ArenaItem>())
        // All removals happen in one transform, which makes one history entry.
        mutate { start -> doomed.fold(start) { acc, item -> removing(acc, item) } }
        // Indexes held by the selection are stale after removal, so the selection is cleared
        // rather than pruned.
        clearSelection()
    }

    // ---- Copy and paste ---------------------------------------------------

    /**
     * Pieces copied by [copySelection], re-expressed about the selection's
     * own centroid so a paste keeps the group's shape.
     */
    private var clipboard: Clipboard? = null

    /**
     * True after any copy or cut that found at least one piece. The clipboard is not touched by
     * load, undo or redo.
     */
    val canPaste: Boolean get() = clipboard != null

    /** Copy the removable pieces of the selection. */
    fun copySelection() {
        // Fixed pieces cannot be pasted back, so they are left out before the centroid is taken
        // and do not shift it.
        val items = selectedItems.filter { it.isRemovable() }
        // Pairs each piece with its current centre; pieces that no longer resolve are dropped
        // here.
        val centers = items.mapNotNull { item -> centerOf(item)?.let { item to it } }
        if (centers.isEmpty()) return
        // Plain mean of the centres, not weighted by area. Example: centres (100, 100) and (300,
        // 100) give a centroid of (200, 100), so the stored offsets are (−100, 0) and (100, 0).
        val centroid = Vector2(
            centers.map { it.second.x }.average().toFloat(),
            centers.map { it.second.y }.average().toFloat()
        )
        // Read once so that every piece is copied from the same snapshot.
        val d = definition
        // Built up immutably by copy, one piece at a time, keeping the order of selectedItems
        // within each kind.
        var out = Clipboard()
        for ((item, center) in centers) {
            // Offsets are relative to the centroid, so a paste anywhere keeps
            // the cluster's internal arrangement.
            val offset = Vector2(center.x - centroid.x, center.y - centroid.y)
            // Each kind is stored at its offset from the centroid: shapes keep their size and
            // other fields, while pads are stored as bare offset points. A piece whose index fails
            // to resolve yields null, and the elvis below keeps out unchanged.
            out = when (item) {
                is ArenaItem.Pod -> d.pods.getOrNull(item.index)
                    ?.let { out.copy(pods = out.pods + it.copy(blob = it.blob.centeredOn(offset))) }
                is ArenaItem.Pit -> d.hazardPits.getOrNull(item.index)
                    ?.let { out.copy(pits = out.pits + it.centeredOn(offset)) }
                is ArenaItem.Boost -> d.boostPads.getOrNull(item.index)
                    ?.let { out.copy(boosts = out.boosts + it.centeredOn(offset)) }
                is ArenaItem.Ramp -> d.ramps.getOrNull(item.index)
                    ?.let { out.copy(ramps = out.ramps + it.centeredOn(offset)) }
                is ArenaItem.Whirlpool -> d.whirlpools.getOrNull(item.index)
                    ?.let { out.copy(whirlpools = out.whirlpools + it.copy(centerX = offset.x, centerZ = offset.y)) }
                is ArenaItem.Current -> d.currents.getOrNull(item.index)
                    ?.let { out.copy(currents = out.currents + it.centeredOn(offset)) }
                is ArenaItem.Geyser -> d.geysers.getOrNull(item.index)
                    ?.let { out.copy(geysers = out.geysers + it.copy(centerX = offset.x, centerZ = offset.y)) }
                is ArenaItem.Shallow -> d.shallows.getOrNull(item.index)
                    ?.let { out.copy(shallows = out.shallows + it.centeredOn(offset)) }
                is ArenaItem.Spawn -> out.copy(spawns = out.spawns + offset)
                is ArenaItem.Respawn -> out.copy(respawns = out.respawns + offset)
                is ArenaItem.Crate -> out.copy(crates = out.crates + offset)
                else -> out
            } ?: out
        }
        // Replaces any previous clipboard. A copy that found nothing returns earlier and keeps the
        // old one.
        clipboard = out
    }

    /**
     * Copy runs first, while the selected indexes still point at the pieces; removeSelected then
     * deletes them as one undo step.
     */
    fun cutSelection() {
        copySelection()
        removeSelected()
    }

    /**
     * Paste the clipboard with its centroid at [at], select the pieces it
     * created, and return them. One undo step regardless of how many pieces
     * are pasted.
     */
    fun paste(at: Vector2): List<ArenaItem> {
        // With nothing copied yet, the call returns an empty list and makes no history entry.
        val grabbed = clipboard ?: return emptyList()
        // Only the anchor point is snapped. Each piece then sits at anchor plus its stored offset
        // and is clamped on its own, so a paste near the edge can squeeze pieces together.
        val origin = snapped(clampToArena(at))
        fun place(offset: Vector2): Vector2 =
            clampToArena(Vector2(origin.x + offset.x, origin.y + offset.y))

        // Work out what the new items will be *before* mutating, so the
        // selection can name them without re-scanning.
        val created = buildList {
            // New items are appended to the end of each list, so their indexes are the current
            // list size plus their position in the clipboard. Example: 3 existing pods and a
            // clipboard with 2 pods yield Pod(3) and Pod(4).
            val d = definition
            grabbed.pods.forEachIndexed { i, _ -> add(ArenaItem.Pod(d.pods.size + i)) }
            grabbed.pits.forEachIndexed { i, _ -> add(ArenaItem.Pit(d.hazardPits.size + i)) }
            grabbed.boosts.forEachIndexed { i, _ -> add(ArenaItem.Boost(d.boostPads.size + i)) }
            grabbed.ramps.forEachIndexed { i, _ -> add(ArenaItem.Ramp(d.ramps.size + i)) }
            grabbed.whirlpools.forEachIndexed { i, _ -> add(ArenaItem.Whirlpool(d.whirlpools.size + i)) }
            grabbed.currents.forEachIndexed { i, _ -> add(ArenaItem.Current(d.currents.size + i)) }
            grabbed.geysers.forEachIndexed { i, _ -> add(ArenaItem.Geyser(d.geysers.size + i)) }
            grabbed.shallows.forEachIndexed { i, _ -> add(ArenaItem.Shallow(d.shallows.size + i)) }
            grabbed.spawns.forEachIndexed { i, _ -> add(ArenaItem.Spawn(d.openingSpawns.size + i)) }
            grabbed.respawns.forEachIndexed { i, _ -> add(ArenaItem.Respawn(d.respawnPads.size + i)) }
            grabbed.crates.forEachIndexed { i, _ -> add(ArenaItem.Crate(d.pickupSpawnPads.size + i)) }
        }
        // Every kind is appended in a single copy, so the whole paste is one undo step. Stored
        // offsets are read back through each shape's centre and passed through place.
        mutate { d ->
            d.copy(
                pods = d.pods + grabbed.pods.map { it.copy(blob = it.blob.centeredOn(place(it.blob.center))) },
                hazardPits = d.hazardPits + grabbed.pits.map { it.centeredOn(place(it.center)) },
                boostPads = d.boostPads + grabbed.boosts.map { it.centeredOn(place(it.center)) },
                ramps = d.ramps + grabbed.ramps.map { it.centeredOn(place(Vector2(it.centerX, it.centerZ))) },
                whirlpools = d.whirlpools + grabbed.whirlpools.map { place(it.center).let { c -> it.copy(centerX = c.x, centerZ = c.y) } },
                currents = d.currents + grabbed.currents.map { it.centeredOn(place(Vector2(it.centerX, it.centerZ))) },
                geysers = d.geysers + grabbed.geysers.map { place(it.center).let { c -> it.copy(centerX = c.x, centerZ = c.y) } },
                shallows = d.shallows + grabbed.shallows.map { it.centeredOn(place(Vector2(it.centerX, it.centerZ))) },
                openingSpawns = d.openingSpawns + grabbed.spawns.map { place(it) },
                respawnPads = d.respawnPads + grabbed.respawns.map { place(it) },
                pickupSpawnPads = d.pickupSpawnPads + grabbed.crates.map { place(it) }
            )
        }
        // Select exactly what was just made, primary first.
        selection = created.firstOrNull()
        // Order in created, pods first, decides which pasted piece becomes primary.
        alsoSelected.clear()
        alsoSelected += created.drop(1)
        return created
    }

    /**
     * Mark the current state as saved: it is no longer dirty, and there is
     * nothing left to revert to. History is kept.
     */
    fun markSaved() {
        // The undo and redo stacks are left alone, so undoing after a save to a different state
        // makes the document dirty again.
        baseline = definition
    }

    /**
     * Renaming to an equal name leaves the definition unchanged, so it adds no history step.
     */
    fun rename(name: String) = mutate { it.copy(name = name) }

    /**
     * Called after undo and redo, when index-based items may point past the end of the restored
     * lists.
     */
    private fun dropDanglingSelection() {
        val sel = selection
        // A primary that no longer resolves is cleared without promoting anything from
        // alsoSelected.
        if (sel == null || boundsOf(sel) == null) selection = null
        alsoSelected.retainAll { boundsOf(it) != null }
    }

    /**
     * The definition the cached violations belong to; null until the first read.
     */
    private var validatedDefinition: ArenaDefinition? = null
    private var validationResult: List<String> = emptyList()

    /** Everything wrong with the current layout. */
    val violations: List<String>
        get() {
            val current = definition
            // Only the most recent result is kept, so switching back and forth between two states,
            // as undo and redo do, validates again on every switch.
            if (validatedDefinition != current) {
                // Validate again only when the document has changed.
                validationResult = current.violations()
                validatedDefinition = current
            }
            return validationResult
        }

    // ---- Item geometry ----------------------------------------------------

    fun boundsOf(item: ArenaItem): Obstacle? = when (item) {
        // Fixed pieces are read straight from the definition. Indexed pieces return null when
        // their index is out of range, and that null is how the rest of the editor detects stale
        // items.
        ArenaItem.Plaza -> definition.plaza.bounds()
        ArenaItem.Pier -> definition.pier
        // The helipad is a single point, so it takes the same pad-sized square as spawn, respawn
        // and crate pads.
        ArenaItem.Helipad -> definition.helipadCenter.let { it.padBounds() }
        ArenaItem.Bridge -> {
            val b = definition.bridge
            // Spans the bridge's full length, from the start of the north ramp to the end of the
            // south ramp, not just the deck.
            Obstacle(b.minX, b.northRampStartZ, b.width, b.southRampEndZ - b.northRampStartZ)
        }
        is ArenaItem.Pod -> definition.pods.getOrNull(item.index)?.blob?.bounds()
        is ArenaItem.Pit -> definition.hazardPits.getOrNull(item.index)
        is ArenaItem.Boost -> definition.boostPads.getOrNull(item.index)?.let {
            Obstacle(it.x, it.y, it.width, it.height)
        }
        is ArenaItem.Spawn -> definition.openingSpawns.getOrNull(item.index)?.let { it.padBounds() }
        is ArenaItem.Respawn -> definition.respawnPads.getOrNull(item.index)?.let { it.padBounds() }
        is ArenaItem.Crate -> definition.pickupSpawnPads.getOrNull(item.index)?.let { it.padBounds() }
        is ArenaItem.Ramp -> definition.ramps.getOrNull(item.index)?.let {
            Obstacle(it.x, it.y, it.width, it.height)
        }
        is ArenaItem.Current -> definition.currents.getOrNull(item.index)?.let {
            Obstacle(it.x, it.y, it.width, it.height)
        }
        is ArenaItem.Whirlpool -> definition.whirlpools.getOrNull(item.index)?.let {
            // Circular pieces report the square that encloses their circle; whirlpools are
            // hit-tested against the circle itself in covers. Example: centre (500, 500) and
            // radius 100 give (400, 400, 200, 200).
            Obstacle(it.centerX - it.radius, it.centerZ - it.radius, it.radius * 2f, it.radius * 2f)
        }
        is ArenaItem.Geyser -> definition.geysers.getOrNull(item.index)?.let {
            Obstacle(it.centerX - it.radius, it.centerZ - it.radius, it.radius * 2f, it.radius * 2f)
        }
        is ArenaItem.Shallow -> definition.shallows.getOrNull(item.index)?.let {
            Obstacle(it.x, it.y, it.width, it.height)
        }
    }

    /**
     * Centre of the bounds: for circles this is the circle's centre, and for the bridge it is the
     * midpoint of its full length.
     */
    fun centerOf(item: ArenaItem): Vector2? = boundsOf(item)?.let {
        Vector2(it.x + it.width * 0.5f, it.y + it.height * 0.5f)
    }

    /**
     * The item under [point]. The plaza, pods, whirlpools and geysers are
     * hit-tested by their own shapes, everything else by its bounds.
     *
     * [after] implements click-through cycling: pass the current selection
     * and the *next* item beneath the point is returned, wrapping around, so
     * stacked pieces can all be reached one click at a time. Passing a value
     * that is not under the point yields the topmost item.
     */
    fun itemAt(point: Vector2, after: ArenaItem? = null): ArenaItem? {
        // pickOrder lists topmost first, so under keeps that stacking order.
        val under = pickOrder().filter { covers(it, point) }
        if (under.isEmpty()) return null
        val i = under.indexOf(after)
        // indexOf gives −1 when after is null or not under the point, which makes this index 0,
        // the topmost piece. Example: with three pieces under the point and after at position 2,
        // (2 + 1) % 3 = 0 wraps back to the top.
        return under[(i + 1) % under.size]
    }

    /** Whether [item]'s own outline actually covers [point]. */
    fun hits(item: ArenaItem, point: Vector2): Boolean = covers(item, point)

    /**
     * Pieces with their own shape test are checked first, and the rest fall back to their
     * axis-aligned bounds, edges included. An index that no longer resolves covers nothing.
     */
    private fun covers(item: ArenaItem, point: Vector2): Boolean {
        val d = definition
        return when (item) {
            ArenaItem.Plaza -> d.plaza.contains(point)
            is ArenaItem.Pod -> d.pods.getOrNull(item.index)?.blob?.contains(point) ?: false
            is ArenaItem.Whirlpool -> d.whirlpools.getOrNull(item.index)?.let {
                // Distance test against the radius, so the corners of the bounding square that lie
                // outside the circle do not hit.
                it.distanceTo(point) <= it.radius
            } ?: false
            is ArenaItem.Geyser -> d.geysers.getOrNull(item.index)?.contains(point) ?: false
            else -> boundsOf(item)?.let { it.contains(point) } ?: false
        }
    }

    /**
     * Hit-test order, topmost first: pads come before the surfaces they
     * stand on, and the bridge, pier and plaza come last.
     */
    private fun pickOrder(): List<ArenaItem> {
        // Rebuilt from the current definition on each call, so the indexes match the live lists.
        val d = definition
        return buildList {
            d.openingSpawns.indices.forEach { add(ArenaItem.Spawn(it)) }
            d.pickupSpawnPads.indices.forEach { add(ArenaItem.Crate(it)) }
            d.respawnPads.indices.forEach { add(ArenaItem.Respawn(it)) }
            add(ArenaItem.Helipad)
            d.geysers.indices.forEach { add(ArenaItem.Geyser(it)) }
            d.boostPads.indices.forEach { add(ArenaItem.Boost(it)) }
            d.ramps.indices.forEach { add(ArenaItem.Ramp(it)) }
            d.hazardPits.indices.forEach { add(ArenaItem.Pit(it)) }
            d.whirlpools.indices.forEach { add(ArenaItem.Whirlpool(it)) }
            d.pods.indices.forEach { add(ArenaItem.Pod(it)) }
            d.currents.indices.forEach { add(ArenaItem.Current(it)) }
            d.shallows.indices.forEach { add(ArenaItem.Shallow(it)) }
            add(ArenaItem.Bridge)
            add(ArenaItem.Pier)
            add(ArenaItem.Plaza)
        }
    }

    // ---- Moving and resizing ---------------------------------------------

    fun moveTo(item: ArenaItem, center: Vector2) {
        // Clamped into the arena first, then rounded to the grid when snapToGrid is on. Only the
        // centre is constrained, not the piece's extent.
        val clamped = snapped(clampToArena(center))
        mutate { withCenter(it, item, clamped) }
    }

    /**
     * b is read before mutate, from the definition as it stands when the call is made; the
     * box-shaped cases rebuild from it rather than from the transform's argument.
     */
    fun resize(item: ArenaItem, handle: ResizeHandle, corner: Vector2) {
        // A stale item resizes nothing.
        val b = boundsOf(item) ?: return
        val target = snapped(clampToArena(corner))
        // Each kind resizes by its own rule. Boxes move the dragged corner against the opposite
        // one, pods grow symmetrically about their centre, and circles take their radius from the
        // centre's distance to the point. Pads, the helipad and unlisted kinds fall to the else
        // and are left as they are.
        mutate { d ->
            when (item) {
                ArenaItem.Plaza ->
                    d.copy(plaza = d.plaza.resizedAround(target))
                ArenaItem.Pier ->
                    d.copy(pier = b.resized(handle, target))
                ArenaItem.Bridge ->
                    d.copy(bridge = d.bridge.resized(handle, target))
                is ArenaItem.Pod -> withPod(d, item.index) { pod ->
                    pod.copy(blob = pod.blob.resizedAround(target))
                }
                is ArenaItem.Pit -> d.copy(
                    hazardPits = d.hazardPits.replaced(item.index) { b.resized(handle, target) }
                )
                is ArenaItem.Boost -> d.copy(
                    boostPads = d.boostPads.replaced(item.index) {
                        // Only the box is recomputed; the pad's direction and other fields are
                        // kept by copy.
                        val r = b.resized(handle, target)
                        it.copy(x = r.x, y = r.y, width = r.width, height = r.height)
                    }
                )
                is ArenaItem.Ramp -> d.copy(
                    ramps = d.ramps.replaced(item.index) {
                        val r = b.resized(handle, target)
                        it.copy(x = r.x, y = r.y, width = r.width, height = r.height)
                    }
                )
                is ArenaItem.Current -> d.copy(
                    currents = d.currents.replaced(item.index) {
                        val r = b.resized(handle, target)
                        it.copy(x = r.x, y = r.y, width = r.width, height = r.height)
                    }
                )
                is ArenaItem.Shallow -> d.copy(
                    shallows = d.shallows.replaced(item.index) {
                        val r = b.resized(handle, target)
                        it.copy(x = r.x, y = r.y, width = r.width, height = r.height)
                    }
                )
                is ArenaItem.Whirlpool -> d.copy(
                    whirlpools = d.whirlpools.replaced(item.index) {
                        // keep the core:radius ratio
                        val radius = maxOf(ARENA_MIN_HALF, it.center.distanceTo(target))
                        // The ratio is taken from the old shape, and a zero radius falls back to
                        // DEFAULT_CORE_RATIO. Example: radius 200 with core 50 gives 0.25, so
                        // dragging to a point 400 away gives core 100.
                        val coreRatio = if (it.radius > 0f) it.coreRadius / it.radius else DEFAULT_CORE_RATIO
                        // Holding the ratio between 0.05 and 0.9 keeps the core between 5% and 90%
                        // of the new radius.
                        it.copy(radius = radius, coreRadius = radius * coreRatio.coerceIn(0.05f, 0.9f))
                    }
                )
                is ArenaItem.Geyser -> d.copy(
                    geysers = d.geysers.replaced(item.index) {
                        // A geyser has a single radius: the distance from its centre to the
                        // dragged point, at least ARENA_MIN_HALF (30).
                        it.copy(radius = maxOf(ARENA_MIN_HALF, it.center.distanceTo(target)))
                    }
                )
                else -> d // pads have no size
            }
        }
    }

    // ---- Add, duplicate, remove ------------------------------------------

    /** Place a new piece of [kind] centred on [where]. */
    fun add(kind: ArenaItemKind, where: Vector2): ArenaItem {
        // The new piece is centred on this snapped, clamped point.
        val at = snapped(clampToArena(where))
        val d = definition
        // Appended pieces land at the end of their list, so the new index is the list size before
        // the append.
        val created: ArenaItem = when (kind) {
            ArenaItemKind.Pod -> ArenaItem.Pod(d.pods.size)
            ArenaItemKind.Pit -> ArenaItem.Pit(d.hazardPits.size)
            ArenaItemKind.Boost -> ArenaItem.Boost(d.boostPads.size)
            ArenaItemKind.Ramp -> ArenaItem.Ramp(d.ramps.size)
            ArenaItemKind.Whirlpool -> ArenaItem.Whirlpool(d.whirlpools.size)
            ArenaItemKind.Current -> ArenaItem.Current(d.currents.size)
            ArenaItemKind.Geyser -> ArenaItem.Geyser(d.geysers.size)
            ArenaItemKind.Shallow -> ArenaItem.Shallow(d.shallows.size)
            ArenaItemKind.Spawn -> ArenaItem.Spawn(d.openingSpawns.size)
            ArenaItemKind.Respawn -> ArenaItem.Respawn(d.respawnPads.size)
            ArenaItemKind.Crate -> ArenaItem.Crate(d.pickupSpawnPads.size)
        }
        mutate { appending(it, kind, at) }
        selection = created
        return created
    }

    /** Copy [item], offset by two grid steps on each axis. Returns the copy. */
    fun duplicate(item: ArenaItem): ArenaItem? {
        // A stale item duplicates nothing and returns null.
        val center = centerOf(item) ?: return null
        // The offset is 2 × SNAP_STEP = 60 on each axis before clamping, and the result is not
        // snapped, so copies of off-grid pieces stay off-grid. Pads route through add, which snaps
        // the point itself.
        val at = clampToArena(Vector2(center.x + 2f * SNAP_STEP, center.y + 2f * SNAP_STEP))
        val d = definition
        var created: ArenaItem? = null
        // The whole next definition is built before mutate. Inside each branch, created is set to
        // the index the copy will have at the end of its list.
        val next = when (item) {
            is ArenaItem.Pod -> d.copy(pods = d.pods + d.pods[item.index].let {
                created = ArenaItem.Pod(d.pods.size)
                it.copy(blob = it.blob.centeredOn(at))
            })
            is ArenaItem.Pit -> d.copy(hazardPits = d.hazardPits + d.hazardPits[item.index].let {
                created = ArenaItem.Pit(d.hazardPits.size)
                it.centeredOn(at)
            })
            is ArenaItem.Boost -> d.copy(boostPads = d.boostPads + d.boostPads[item.index].let {
                created = ArenaItem.Boost(d.boostPads.size)
                it.centeredOn(at)
            })
            is ArenaItem.Ramp -> d.copy(ramps = d.ramps + d.ramps[item.index].let {
                created = ArenaItem.Ramp(d.ramps.size)
                it.centeredOn(at)
            })
            is ArenaItem.Whirlpool -> d.copy(whirlpools = d.whirlpools + d.whirlpools[item.index].let {
                created = ArenaItem.Whirlpool(d.whirlpools.size)
                it.copy(centerX = at.x, centerZ = at.y)
            })
            is ArenaItem.Current -> d.copy(currents = d.currents + d.currents[item.index].let {
                created = ArenaItem.Current(d.currents.size)
                it.centeredOn(at)
            })
            is ArenaItem.Geyser -> d.copy(geysers = d.geysers + d.geysers[item.index].let {
                created = ArenaItem.Geyser(d.geysers.size)
                // the copy runs half a period out of step with the original
                val dephase = it.periodSec * 0.5f
                it.copy(
                    centerX = at.x,
                    centerZ = at.y,
                    phaseSec = (it.phaseSec + dephase) % it.periodSec.coerceAtLeast(1f)
                )
            })
            is ArenaItem.Shallow -> d.copy(shallows = d.shallows + d.shallows[item.index].let {
                created = ArenaItem.Shallow(d.shallows.size)
                it.centeredOn(at)
            })
            is ArenaItem.Spawn -> return add(ArenaItemKind.Spawn, at)
            is ArenaItem.Respawn -> return add(ArenaItemKind.Respawn, at)
            is ArenaItem.Crate -> return add(ArenaItemKind.Crate, at)
            else -> return null
        }
        // One history step for the copy; the new piece becomes the primary selection.
        mutate { next }
        selection = created
        return created
    }

    /** Delete [item] if it can be removed. */
    fun remove(item: ArenaItem) {
        // Fixed pieces are ignored without touching history or the selection.
        if (!item.isRemovable()) return
        mutate { removing(it, item) }
        // The selection is cleared because indexes after the removed one shift down by one and
        // would name different pieces.
        clearSelection()
    }

    /**
     * Pure removal of one indexed entry. Fixed kinds return d unchanged, and an out-of-range index
     * also leaves it unchanged through without.
     */
    private fun removing(d: ArenaDefinition, item: ArenaItem): ArenaDefinition = when (item) {
        is ArenaItem.Pod -> d.copy(pods = d.pods.without(item.index))
        is ArenaItem.Pit -> d.copy(hazardPits = d.hazardPits.without(item.index))
        is ArenaItem.Boost -> d.copy(boostPads = d.boostPads.without(item.index))
        is ArenaItem.Ramp -> d.copy(ramps = d.ramps.without(item.index))
        is ArenaItem.Whirlpool -> d.copy(whirlpools = d.whirlpools.without(item.index))
        is ArenaItem.Current -> d.copy(currents = d.currents.without(item.index))
        is ArenaItem.Geyser -> d.copy(geysers = d.geysers.without(item.index))
        is ArenaItem.Shallow -> d.copy(shallows = d.shallows.without(item.index))
        is ArenaItem.Spawn -> d.copy(openingSpawns = d.openingSpawns.without(item.index))
        is ArenaItem.Respawn -> d.copy(respawnPads = d.respawnPads.without(item.index))
        is ArenaItem.Crate -> d.copy(pickupSpawnPads = d.pickupSpawnPads.without(item.index))
        else -> d
    }

    /**
     * Step to the piece's next variant: the pod's style, the boost pad's
     * direction, the ramp's or current's heading, or the whirlpool's spin.
     * Pieces with no variant axis ignore it.
     */
    fun cycleVariant(item: ArenaItem) = mutate { d ->
        when (item) {
            is ArenaItem.Pod -> withPod(d, item.index) { pod ->
                val styles = ArenaLayout.PodStyle.entries
                // Wraps to the first style after the last: with n styles, index n − 1 becomes 0.
                pod.copy(style = styles[(styles.indexOf(pod.style) + 1) % styles.size])
            }
            is ArenaItem.Boost -> d.copy(boostPads = d.boostPads.replaced(item.index) {
                // The direction is a single boolean, so this variant alternates between two
                // states.
                it.copy(pointsPositiveX = !it.pointsPositiveX)
            })
            is ArenaItem.Ramp -> d.copy(ramps = d.ramps.replaced(item.index) {
                it.copy(heading = it.heading.next())
            })
            is ArenaItem.Current -> d.copy(currents = d.currents.replaced(item.index) {
                it.copy(heading = it.heading.next())
            })
            is ArenaItem.Whirlpool -> d.copy(whirlpools = d.whirlpools.replaced(item.index) {
                it.copy(clockwise = !it.clockwise)
            })
            else -> d // other pieces have no variant axis
        }
    }

    /** The current variant of [item] for display, or null when the kind has no variant axis. */
    fun variantLabel(item: ArenaItem): String? {
        val d = definition
        return when (item) {
            is ArenaItem.Pod -> d.pods.getOrNull(item.index)?.style?.name
            is ArenaItem.Boost -> d.boostPads.getOrNull(item.index)?.let {
                if (it.pointsPositiveX) "East" else "West"
            }
            is ArenaItem.Ramp -> d.ramps.getOrNull(item.index)?.heading?.label
            is ArenaItem.Current -> d.currents.getOrNull(item.index)?.heading?.label
            is ArenaItem.Whirlpool -> d.whirlpools.getOrNull(item.index)?.let {
                if (it.clockwise) "Clockwise" else "Anticlockwise"
            }
            else -> null
        }
    }

    /**
     * Put a respawn pad on every start. Respawn pads near no start are kept
     * after them; those near a start are replaced by it.
     */
    fun syncRespawnsWithStarts() = mutate { d ->
        val extras = d.respawnPads.filterNot { pad ->
            d.openingSpawns.any { it.near(pad) }
        }
        // Starts come first in their own order, followed by the unmatched pads. Example: starts A
        // and B with respawns A′ (within 1 unit of A) and C give [A, B, C]. Running it again
        // produces an equal list and adds no history step.
        d.copy(respawnPads = d.openingSpawns + extras)
    }

    // ---- Editing the numbers directly -------------------------------------

    /** The fields worth typing for [item], each with its current value and step. */
    internal fun fieldsOf(item: ArenaItem): List<ArenaField> {
        // Each field carries its id, label, current value and the increment passed as its step.
        val d = definition
        // A stale item gets no fields.
        val b = boundsOf(item) ?: return emptyList()
        // The same centre centerOf computes, derived here from the bounds already fetched.
        val center = Vector2(b.x + b.width * 0.5f, b.y + b.height * 0.5f)
        val step = POSITION_STEP
        val position = listOf(
            ArenaField(ArenaFieldId.X, "X", center.x, step),
            ArenaField(ArenaFieldId.Z, "Z", center.y, step)
        )
        return when (item) {
            // Pads and the helipad are points and expose only their position.
            ArenaItem.Helipad, is ArenaItem.Spawn, is ArenaItem.Respawn, is ArenaItem.Crate -> position
            // The bridge exposes only X. Its Z extent is set through the four station fields,
            // which setBridgeField keeps in order.
            ArenaItem.Bridge -> position.take(1) + listOf(
                ArenaField(ArenaFieldId.Width, "Width", d.bridge.width, step),
                ArenaField(ArenaFieldId.NorthRampStart, "North end", d.bridge.northRampStartZ, step),
                ArenaField(ArenaFieldId.NorthDeckStart, "Arch north", d.bridge.northDeckStartZ, step),
                ArenaField(ArenaFieldId.SouthDeckEnd, "Arch south", d.bridge.southDeckEndZ, step),
                ArenaField(ArenaFieldId.SouthRampEnd, "South end", d.bridge.southRampEndZ, step),
                ArenaField(ArenaFieldId.DeckHeight, "Arch height", d.bridge.deckHeight, HEIGHT_STEP),
                ArenaField(ArenaFieldId.EdgeWidth, "Pier width", d.bridge.edgeWidth, 4f)
            )
            // The indexed pod read in the next branch is in range because boundsOf has just
            // resolved the same index.
            ArenaItem.Plaza -> position + sizeFields(b) + ArenaField(
                ArenaFieldId.CornerRadius, "Corner", d.plaza.cornerRadius, RADIUS_STEP)
            is ArenaItem.Pod -> position + sizeFields(b) + ArenaField(
                ArenaFieldId.CornerRadius, "Corner", d.pods[item.index].blob.cornerRadius, RADIUS_STEP)
            is ArenaItem.Ramp -> d.ramps.getOrNull(item.index)?.let { ramp ->
                position + sizeFields(b) + ArenaField(ArenaFieldId.RiseHeight, "Lip height", ramp.riseHeight, HEIGHT_STEP)
            } ?: position
            is ArenaItem.Whirlpool -> d.whirlpools.getOrNull(item.index)?.let { vortex ->
                position + listOf(
                    ArenaField(ArenaFieldId.Radius, "Radius", vortex.radius, step),
                    ArenaField(ArenaFieldId.CoreRadius, "Core", vortex.coreRadius, RADIUS_STEP),
                    ArenaField(ArenaFieldId.Pull, "Pull", vortex.pull, step),
                    ArenaField(ArenaFieldId.Swirl, "Swirl", vortex.swirl, step)
                )
            } ?: position
            is ArenaItem.Current -> d.currents.getOrNull(item.index)?.let { river ->
                position + sizeFields(b) + ArenaField(ArenaFieldId.Strength, "Flow", river.strength, step)
            } ?: position
            is ArenaItem.Geyser -> d.geysers.getOrNull(item.index)?.let { geyser ->
                position + listOf(
                    ArenaField(ArenaFieldId.Radius, "Radius", geyser.radius, step),
                    ArenaField(ArenaFieldId.Period, "Period", geyser.periodSec, TIME_STEP),
                    ArenaField(ArenaFieldId.Active, "Pulse", geyser.activeSec, TIME_STEP),
                    ArenaField(ArenaFieldId.Phase, "Offset", geyser.phaseSec, TIME_STEP),
                    ArenaField(ArenaFieldId.LaunchSpeed, "Launch", geyser.launchSpeed, step)
                )
            } ?: position
            is ArenaItem.Shallow -> d.shallows.getOrNull(item.index)?.let { patch ->
                position + sizeFields(b) + listOf(
                    ArenaField(ArenaFieldId.SpeedScale, "Speed", patch.speedScale, SCALE_STEP),
                    ArenaField(ArenaFieldId.GripScale, "Grip", patch.gripScale, SCALE_STEP)
                )
            } ?: position
            else -> position + sizeFields(b)
        }
    }

    /**
     * Width and depth map to the bounds' width and height, with Z as the depth axis.
     */
    private fun sizeFields(b: Obstacle) = listOf(
        ArenaField(ArenaFieldId.Width, "Width", b.width, SIZE_STEP),
        ArenaField(ArenaFieldId.Height, "Depth", b.height, SIZE_STEP)
    )

    /** Set one field from a typed value. NaN and infinite values are ignored. */
    internal fun setField(item: ArenaItem, id: ArenaFieldId, value: Float) {
        // Typed values pass only through clamps, so NaN and infinities are stopped here before any
        // coerceIn or modulo sees them.
        if (value.isNaN() || value.isInfinite()) return
        // A stale item has no centre, so the call does nothing.
        val center = centerOf(item) ?: return
        when (id) {
            // Position is clamped per axis.
            ArenaFieldId.X -> mutate { withCenter(it, item, Vector2(value.clampX(), center.y)) }
            // Each axis is clamped to the arena independently and left unsnapped, so a typed
            // position inside the arena is kept exactly.
            ArenaFieldId.Z -> mutate { withCenter(it, item, Vector2(center.x, value.clampZ())) }
            ArenaFieldId.Width, ArenaFieldId.Height -> setSize(item, id, value)
            // Only the plaza and pods take a corner radius here; for pods, Blob.withCornerRadius
            // caps it at the smaller half-extent.
            ArenaFieldId.CornerRadius -> mutate { d ->
                when (item) {
                    ArenaItem.Plaza -> d.copy(plaza = d.plaza.withCornerRadius(value))
                    is ArenaItem.Pod -> withPod(d, item.index) { pod ->
                        pod.copy(blob = pod.blob.withCornerRadius(value))
                    }
                    else -> d
                }
            }
            // Per-kind numeric properties. An id that does not belong to the item's kind falls
            // through to an equal definition, so no history step is made.
            ArenaFieldId.RiseHeight, ArenaFieldId.Radius, ArenaFieldId.CoreRadius,
            ArenaFieldId.Pull, ArenaFieldId.Swirl, ArenaFieldId.Strength,
            ArenaFieldId.Period, ArenaFieldId.Active, ArenaFieldId.Phase,
            ArenaFieldId.LaunchSpeed, ArenaFieldId.SpeedScale, ArenaFieldId.GripScale ->
                setPieceField(item, id, value)
            // The bridge's road and arch.
            else -> setBridgeField(id, value)
        }
    }

    /**
     * Each branch clamps the value into its allowed range before storing it, so out-of-range input
     * is stored as the nearest limit rather than rejected.
     */
    private fun setPieceField(item: ArenaItem, id: ArenaFieldId, value: Float) = mutate { d ->
        when (item) {
            is ArenaItem.Ramp -> d.copy(ramps = d.ramps.replaced(item.index) {
                // Rise is held between MIN_RISE (20) and MAX_RISE (400).
                if (id == ArenaFieldId.RiseHeight) it.copy(riseHeight = value.coerceIn(MIN_RISE, MAX_RISE)) else it
            })
            is ArenaItem.Whirlpool -> d.copy(whirlpools = d.whirlpools.replaced(item.index) {
                // Radius example: setting radius 100 on a whirlpool whose core is 90 lowers the
                // core to min(90, 100 × 0.8) = 80.
                when (id) {
                    // the core is held to 0.8 of the new radius
                    ArenaFieldId.Radius -> it.copy(radius = value.coerceAtLeast(ARENA_MIN_HALF))
                        .let { w -> w.copy(coreRadius = minOf(w.coreRadius, w.radius * MAX_CORE_RATIO)) }
                    // The core's range depends on the current radius. At the minimum radius of 30
                    // the upper bound is 24, which is still above MIN_CORE (20).
                    ArenaFieldId.CoreRadius -> it.copy(coreRadius = value.coerceIn(MIN_CORE, it.radius * MAX_CORE_RATIO))
                    ArenaFieldId.Pull -> it.copy(pull = value.coerceIn(0f, MAX_FORCE))
                    ArenaFieldId.Swirl -> it.copy(swirl = value.coerceIn(0f, MAX_FORCE))
                    else -> it
                }
            })
            is ArenaItem.Current -> d.copy(currents = d.currents.replaced(item.index) {
                // Strength shares the 0 to MAX_FORCE (4000) range with pull and swirl.
                if (id == ArenaFieldId.Strength) it.copy(strength = value.coerceIn(0f, MAX_FORCE)) else it
            })
            is ArenaItem.Geyser -> d.copy(geysers = d.geysers.replaced(item.index) {
                when (id) {
                    ArenaFieldId.Radius -> it.copy(radius = value.coerceAtLeast(ARENA_MIN_HALF))
                    // the active window stays shorter than the period
                    ArenaFieldId.Period -> {
                        // Example: setting the period to 3 s with an active window of 2.9 s trims
                        // the window to 2.75 s, so part of each cycle stays inactive.
                        val period = value.coerceIn(MIN_PERIOD, MAX_PERIOD)
                        it.copy(
                            periodSec = period,
                            activeSec = minOf(it.activeSec, period - 0.25f)
                        )
                    }
                    // With a period of 0.5 s both limits are 0.25, so the window is pinned there.
                    ArenaFieldId.Active -> it.copy(activeSec = value.coerceIn(0.25f, it.periodSec - 0.25f))
                    // wrap into [0, period) rather than reject
                    ArenaFieldId.Phase -> it.copy(phaseSec = if (it.periodSec > 0f) ((value % it.periodSec) + it.periodSec) % it.periodSec else 0f)
                    // Phase, on the line above, wraps negatives too: −1 with a 4 s period gives
                    // ((−1 % 4) + 4) % 4 = 3.
                    ArenaFieldId.LaunchSpeed -> it.copy(launchSpeed = value.coerceIn(0f, 8000f))
                    else -> it
                }
            })
            is ArenaItem.Shallow -> d.copy(shallows = d.shallows.replaced(item.index) {
                when (id) {
                    // Both scales share the MIN_SCALE (0.05) to MAX_SCALE (2) range.
                    ArenaFieldId.SpeedScale -> it.copy(speedScale = value.coerceIn(MIN_SCALE, MAX_SCALE))
                    ArenaFieldId.GripScale -> it.copy(gripScale = value.coerceIn(MIN_SCALE, MAX_SCALE))
                    else -> it
                }
            })
            else -> d
        }
    }

    /** Set one size field. [value] is raised to at least [MIN_SIZE]. */
    private fun setSize(item: ArenaItem, id: ArenaFieldId, value: Float) {
        // The raised value is used for whichever axis id names, width or depth.
        val width = maxOf(MIN_SIZE, value)

        mutate { d ->
            when (item) {

                ArenaItem.Plaza -> d.copy(plaza = d.plaza.withSize(id, width))
                ArenaItem.Pier -> d.copy(pier = d.pier.withSize(id, width))
                ArenaItem.Bridge -> {
                    // Only the bridge's width is settable here, and it keeps
                    // room for both edges plus MIN_SIZE.
                    if (id == ArenaFieldId.Width) {
                        val b = d.bridge
                        // This is the lowest width allowed: both edges plus MIN_SIZE. Example:
                        // edges of 20 give at least 100.
                        val ceiling = b.edgeWidth * 2f + MIN_SIZE
                        d.copy(bridge = b.copy(width = maxOf(ceiling, width)))
                    } else d
                }
                is ArenaItem.Pod -> withPod(d, item.index) { pod ->
                    pod.copy(blob = pod.blob.withSize(id, width))
                }
                is ArenaItem.Pit -> d.copy(hazardPits = d.hazardPits.replaced(item.index) { it.withSize(id, width) })
                is ArenaItem.Boost -> d.copy(boostPads = d.boostPads.replaced(item.index) {
                    // Resized through Obstacle.withSize, which keeps the centre fixed on the
                    // changed axis, then copied back so the pad's other fields survive.
                    val r = Obstacle(it.x, it.y, it.width, it.height).withSize(id, width)
                    it.copy(x = r.x, y = r.y, width = r.width, height = r.height)
                })
                is ArenaItem.Ramp -> d.copy(ramps = d.ramps.replaced(item.index) {
                    val r = Obstacle(it.x, it.y, it.width, it.height).withSize(id, width)
                    it.copy(x = r.x, y = r.y, width = r.width, height = r.height)
                })
                is ArenaItem.Current -> d.copy(currents = d.currents.replaced(item.index) {
                    val r = Obstacle(it.x, it.y, it.width, it.height).withSize(id, width)
                    it.copy(x = r.x, y = r.y, width = r.width, height = r.height)
                })
                is ArenaItem.Shallow -> d.copy(shallows = d.shallows.replaced(item.index) {
                    val r = Obstacle(it.x, it.y, it.width, it.height).withSize(id, width)
                    it.copy(x = r.x, y = r.y, width = r.width, height = r.height)
                })
                else -> d
            }
        }
    }

    /**
     * The bridge's road and arch. The four Z values are kept in order, at
     * least [MIN_SIZE] apart.
     */
    private fun setBridgeField(id: ArenaFieldId, value: Float) = mutate { d ->
        // Clamp between two limits, whichever way round they come.
        fun between(lo: Float, hi: Float) = value.coerceIn(minOf(lo, hi), maxOf(lo, hi))
        // Each station is clamped against its neighbours as they are now, so editing one never
        // pushes the others; a move past a neighbour stops MIN_SIZE (60) short of it. Example:
        // with the north deck start at 1000, typing 980 for the north ramp start stores 940.
        val b = d.bridge
        d.copy(bridge = when (id) {
            ArenaFieldId.NorthRampStart ->
                b.copy(northRampStartZ = value.coerceAtMost(b.northDeckStartZ - MIN_SIZE))
            // When the two neighbours are less than 2 × MIN_SIZE apart the limits cross. between
            // swaps them so that coerceIn is not handed a minimum above its maximum.
            ArenaFieldId.NorthDeckStart ->
                b.copy(northDeckStartZ = between(b.northRampStartZ + MIN_SIZE, b.southDeckEndZ - MIN_SIZE))
            ArenaFieldId.SouthDeckEnd ->
                b.copy(southDeckEndZ = between(b.northDeckStartZ + MIN_SIZE, b.southRampEndZ - MIN_SIZE))
            ArenaFieldId.SouthRampEnd ->
                b.copy(southRampEndZ = value.coerceAtLeast(b.southDeckEndZ + MIN_SIZE))
            ArenaFieldId.DeckHeight -> b.copy(deckHeight = value.coerceAtLeast(MIN_DECK_HEIGHT))
            // Each edge may take at most half of the width left over after
            // MIN_SIZE.
            ArenaFieldId.EdgeWidth -> {
                // Example: width 200 gives a maximum edge of (200 − 60) / 2 = 70. Widths under 68
                // still allow MIN_EDGE_WIDTH (4).
                val maxEdge = ((b.width - MIN_SIZE) * 0.5f).coerceAtLeast(MIN_EDGE_WIDTH)
                b.copy(edgeWidth = value.coerceIn(MIN_EDGE_WIDTH, maxEdge))
            }
            else -> b
        })
    }

    // ---- Grid and bounds --------------------------------------------------

    private fun snapped(point: Vector2): Vector2 =
        if (!snapToGrid) point else Vector2(snap(point.x), snap(point.y))

    /**
     * Rounds to the nearest multiple of SNAP_STEP (30). Example: 44 becomes 30 and 46 becomes 60,
     * and 45 also becomes 60 because roundToInt rounds halves up.
     */
    private fun snap(value: Float): Float = (value / SNAP_STEP).roundToInt() * SNAP_STEP

    /**
     * Clamps a point into the arena rectangle, 0 to ARENA_WIDTH on X and 0 to ARENA_HEIGHT on Z.
     * Only the point is constrained, not a piece's extent.
     */
    private fun clampToArena(point: Vector2) =
        Vector2(point.x.clampX(), point.y.clampZ())

    private fun Float.clampX() = coerceIn(0f, GameConstants.ARENA_WIDTH)
    private fun Float.clampZ() = coerceIn(0f, GameConstants.ARENA_HEIGHT)

    /**
     * Moves one piece so its centre lands on center, keeping its size and other fields. An
     * out-of-range index leaves an equal definition, which mutate then ignores. The when has no
     * else, so each ArenaItem kind must appear here.
     */
    private fun withCenter(d: ArenaDefinition, item: ArenaItem, center: Vector2): ArenaDefinition = when (item) {
        ArenaItem.Plaza -> d.copy(plaza = d.plaza.centeredOn(center))
        ArenaItem.Pier -> d.copy(pier = d.pier.centeredOn(center))
        ArenaItem.Bridge -> d.copy(bridge = d.bridge.centeredOn(center))
        // The helipad is stored as its centre point.
        ArenaItem.Helipad -> d.copy(helipadCenter = center)
        is ArenaItem.Pod -> withPod(d, item.index) { it.copy(blob = it.blob.centeredOn(center)) }
        is ArenaItem.Pit -> d.copy(hazardPits = d.hazardPits.replaced(item.index) { it.centeredOn(center) })
        is ArenaItem.Boost -> d.copy(boostPads = d.boostPads.replaced(item.index) { it.centeredOn(center) })
        is ArenaItem.Spawn -> d.copy(openingSpawns = d.openingSpawns.replaced(item.index) { center })
        is ArenaItem.Respawn -> d.copy(respawnPads = d.respawnPads.replaced(item.index) { center })
        is ArenaItem.Crate -> d.copy(pickupSpawnPads = d.pickupSpawnPads.replaced(item.index) { center })
        is ArenaItem.Ramp -> d.copy(ramps = d.ramps.replaced(item.index) { it.centeredOn(center) })
        is ArenaItem.Current -> d.copy(currents = d.currents.replaced(item.index) { it.centeredOn(center) })
        is ArenaItem.Shallow -> d.copy(shallows = d.shallows.replaced(item.index) { it.centeredOn(center) })
        is ArenaItem.Whirlpool -> d.copy(whirlpools = d.whirlpools.replaced(item.index) {
            it.copy(centerX = center.x, centerZ = center.y)
        })
        is ArenaItem.Geyser -> d.copy(geysers = d.geysers.replaced(item.index) {
            it.copy(centerX = center.x, centerZ = center.y)
        })
    }

    /**
     * Shorthand for replacing one pod; an out-of-range index returns a definition with an equal
     * pod list.
     */
    private fun withPod(d: ArenaDefinition, index: Int, transform: (ArenaLayout.Pod) -> ArenaLayout.Pod) =
        d.copy(pods = d.pods.replaced(index, transform))

    /**
     * Each new box is offset by half its size so that its centre lands on at. Example: a pit is
     * 400 × 260, so its corner is at (at.x − 200, at.y − 130).
     */
    private fun appending(d: ArenaDefinition, kind: ArenaItemKind, at: Vector2): ArenaDefinition = when (kind) {
        // New pods have half-extents of 200, a corner radius of 100 and the Magenta style.
        ArenaItemKind.Pod -> d.copy(pods = d.pods + ArenaLayout.Pod(
            blob = ArenaLayout.Blob(at.x, at.y, NEW_POD_HALF, NEW_POD_HALF, 100f),
            style = ArenaLayout.PodStyle.Magenta))
        ArenaItemKind.Pit -> d.copy(hazardPits = d.hazardPits + Obstacle(at.x - 200f, at.y - 130f, NEW_PIT_WIDTH, NEW_PIT_HEIGHT))
        ArenaItemKind.Boost -> d.copy(boostPads = d.boostPads + BoostPad(at.x - 240f, at.y - 120f, NEW_BOOST_WIDTH, NEW_BOOST_HEIGHT, pointsPositiveX = true))
        ArenaItemKind.Ramp -> d.copy(ramps = d.ramps + Ramp(at.x - 210f, at.y - 130f, NEW_RAMP_LENGTH, NEW_RAMP_WIDTH, Heading.PositiveX, riseHeight = GameConstants.RAMP_DEFAULT_RISE))
        // Whirlpools, like geysers below, pass only their centre, and a geyser also passes its
        // phase; every other value comes from the constructor's defaults.
        ArenaItemKind.Whirlpool -> d.copy(whirlpools = d.whirlpools + Whirlpool(centerX = at.x, centerZ = at.y))
        ArenaItemKind.Current -> d.copy(currents = d.currents + Current(at.x - 450f, at.y - 210f, NEW_CURRENT_LENGTH, NEW_CURRENT_WIDTH, Heading.PositiveX))
        ArenaItemKind.Geyser -> {
            // stagger the phase of each new geyser across four slots
            val offset = GameConstants.GEYSER_DEFAULT_PERIOD / 4f * (d.geysers.size % NEW_GEYSER_PHASE_DIVISIONS)
            // The slot is the existing geyser count modulo 4. Example: with 5 geysers already
            // placed, 5 % 4 = 1, so the new one starts a quarter period in; with 0, 4 or 8
            // existing geysers the phase is 0.
            d.copy(geysers = d.geysers + Geyser(centerX = at.x, centerZ = at.y, phaseSec = offset))
        }
        ArenaItemKind.Shallow -> d.copy(shallows = d.shallows + Shallow(at.x - 300f, at.y - 300f, NEW_SHALLOW_SIZE, NEW_SHALLOW_SIZE))
        // Pads are plain points, appended as is.
        ArenaItemKind.Spawn -> d.copy(openingSpawns = d.openingSpawns + at)
        ArenaItemKind.Respawn -> d.copy(respawnPads = d.respawnPads + at)
        ArenaItemKind.Crate -> d.copy(pickupSpawnPads = d.pickupSpawnPads + at)
    }

    /**
     * Tuning values for the editor. The step values are the increments fieldsOf hands out, and the
     * NEW_ sizes are full extents whose halves appending uses as corner offsets.
     */
    private companion object {
        /**
         * Undo depth; record drops older steps beyond it.
         */
        const val HISTORY_LIMIT = 64
        /**
         * Grid pitch for snapping; duplicate offsets its copies by two of these.
         */
        val SNAP_STEP = 30f
        val MIN_SIZE = ARENA_MIN_SIZE
        const val MIN_DECK_HEIGHT = 140f
        const val MIN_EDGE_WIDTH = 4f
        const val POSITION_STEP = 20f
        const val SIZE_STEP = 20f
        const val RADIUS_STEP = 10f
        const val HEIGHT_STEP = 4f
        const val FORCE_STEP = 20f
        const val TIME_STEP = 0.25f
        const val SCALE_STEP = 0.05f
        const val NEW_POD_HALF = 200f
        const val NEW_PIT_WIDTH = 400f
        const val NEW_PIT_HEIGHT = 260f
        const val NEW_BOOST_WIDTH = 480f
        const val NEW_BOOST_HEIGHT = 240f
        const val NEW_RAMP_LENGTH = 420f
        const val NEW_RAMP_WIDTH = 260f
        const val NEW_CURRENT_LENGTH = 900f
        const val NEW_CURRENT_WIDTH = 420f
        const val NEW_SHALLOW_SIZE = 600f
        const val NEW_GEYSER_PHASE_DIVISIONS = 4
        const val MIN_RISE = 20f
        const val MAX_RISE = 400f
        const val MIN_CORE = 20f
        const val MAX_CORE_RATIO = 0.8f
        const val DEFAULT_CORE_RATIO = 0.25f
        const val MAX_FORCE = 4000f
        const val MIN_PERIOD = 0.5f
        const val MAX_PERIOD = 60f
        const val MIN_SCALE = 0.05f
        const val MAX_SCALE = 2f
    }
}

/**
 * Half-size of the square used for point pads in boundsOf, so each pad is a 92 × 92 box.
 */
internal const val ARENA_PAD_RADIUS = 46f
/**
 * Smallest edge for box resizes and typed sizes.
 */
private val ARENA_MIN_SIZE = 60f
/**
 * Smallest half-extent or radius; twice it equals ARENA_MIN_SIZE.
 */
private val ARENA_MIN_HALF = 30f

/**
 * User-facing names. Indexed pieces are numbered from 1, and the first start pad is called the
 * player start.
 */
internal fun ArenaItem.describe() = when (this) {
    ArenaItem.Plaza -> "Island"
    ArenaItem.Pier -> "Pier"
    ArenaItem.Bridge -> "Bridge"
    ArenaItem.Helipad -> "Helipad"
    is ArenaItem.Pod -> "Pod ${index + 1}"
    is ArenaItem.Pit -> "Fire pit ${index + 1}"
    is ArenaItem.Boost -> "Boost pad ${index + 1}"
    is ArenaItem.Spawn -> if (index == 0) "Player start" else "Start pad ${index + 1}"
    is ArenaItem.Respawn -> "Respawn ${index + 1}"
    is ArenaItem.Crate -> "Crate pad ${index + 1}"
    is ArenaItem.Ramp -> "Ramp ${index + 1}"
    is ArenaItem.Whirlpool -> "Whirlpool ${index + 1}"
    is ArenaItem.Current -> "Current ${index + 1}"
    is ArenaItem.Geyser -> "Geyser ${index + 1}"
    is ArenaItem.Shallow -> "Shallows ${index + 1}"
}

/**
 * True for every indexed kind. Plaza, Pier, Bridge and Helipad are fixed and cannot be deleted,
 * copied or duplicated.
 */
internal fun ArenaItem.isRemovable() = this is ArenaItem.Pod || this is ArenaItem.Pit ||
    this is ArenaItem.Boost || this is ArenaItem.Spawn || this is ArenaItem.Respawn ||
    this is ArenaItem.Crate || this is ArenaItem.Ramp || this is ArenaItem.Whirlpool ||
    this is ArenaItem.Current || this is ArenaItem.Geyser || this is ArenaItem.Shallow

/**
 * The list index of an indexed item, or 0 for the fixed pieces, which have none.
 */
internal fun ArenaItem.indexOrZero() = when (this) {
    is ArenaItem.Pod -> index
    is ArenaItem.Pit -> index
    is ArenaItem.Boost -> index
    is ArenaItem.Ramp -> index
    is ArenaItem.Whirlpool -> index
    is ArenaItem.Current -> index
    is ArenaItem.Geyser -> index
    is ArenaItem.Shallow -> index
    is ArenaItem.Spawn -> index
    is ArenaItem.Respawn -> index
    is ArenaItem.Crate -> index
    else -> 0
}

/**
 * Centre of a box; paste reads it to turn a stored box back into its offset.
 */
private val Obstacle.center: Vector2 get() = Vector2(x + width * 0.5f, y + height * 0.5f)
private val BoostPad.center: Vector2 get() = Vector2(x + width * 0.5f, y + height * 0.5f)
/**
 * Blobs store their centre directly.
 */
private val ArenaLayout.Blob.center: Vector2 get() = Vector2(centerX, centerZ)
/**
 * Square of side 2 × ARENA_PAD_RADIUS around a point. Example: (100, 100) gives (54, 54, 92, 92).
 */
internal fun Vector2.padBounds() = Obstacle(x - ARENA_PAD_RADIUS, y - ARENA_PAD_RADIUS, ARENA_PAD_RADIUS * 2f, ARENA_PAD_RADIUS * 2f)
/**
 * Closer than 1 unit on both axes; syncRespawnsWithStarts uses it to treat a respawn pad as
 * sitting on a start.
 */
internal fun Vector2.near(other: Vector2) = kotlin.math.abs(x - other.x) < 1f && kotlin.math.abs(y - other.y) < 1f

/**
 * Axis-aligned box around a blob, built from its centre and half-extents without regard to corner
 * rounding.
 */
internal fun ArenaLayout.Blob.bounds() = Obstacle(
    centerX - halfX,
    centerZ - halfZ,
    halfX * 2f,
    halfZ * 2f,
)

/**
 * Edges count as inside, so a point on the border hits.
 */
internal fun Obstacle.contains(point: Vector2) = point.x >= x && point.x <= x + width && point.y >= y && point.y <= y + height

/**
 * Keeps the size and moves the top-left corner so that the centre lands on center.
 */
private fun Obstacle.centeredOn(center: Vector2) = Obstacle(
    center.x - width * 0.5f,
    center.y - height * 0.5f,
    width,
    height,
)

/**
 * Same centring rule, applied by copy so the pad's direction and other fields are kept.
 */
private fun BoostPad.centeredOn(center: Vector2) = copy(
    x = center.x - width * 0.5f,
    y = center.y - height * 0.5f,
)

private fun Ramp.centeredOn(center: Vector2) = copy(
    x = center.x - width * 0.5f,
    y = center.y - height * 0.5f,
)

private fun Current.centeredOn(center: Vector2) = copy(
    x = center.x - width * 0.5f,
    y = center.y - height * 0.5f,
)

private fun Shallow.centeredOn(center: Vector2) = copy(
    x = center.x - width * 0.5f,
    y = center.y - height * 0.5f,
)

/**
 * Blobs store their centre, so centring only replaces it; size and corner radius are kept.
 */
private fun ArenaLayout.Blob.centeredOn(center: Vector2) = copy(
    centerX = center.x,
    centerZ = center.y,
)

// Shifts every z station by the same offset so the span's midpoint lands on the center.
private fun ArenaLayout.BridgeDescriptor.centeredOn(center: Vector2): ArenaLayout.BridgeDescriptor {
    // Example: a north ramp start of 1000 and a south ramp end of 2000 put the span's midpoint at
    // 1500. A centre Z of 1800 then gives dz = 300, every station moves by 300, and the spacing
    // between stations is unchanged.
    val dz = center.y - (northRampStartZ + southRampEndZ) * 0.5f
    return copy(
        centerX = center.x,
        northRampStartZ = northRampStartZ + dz,
        northDeckStartZ = northDeckStartZ + dz,
        southDeckEndZ = southDeckEndZ + dz,
        southRampEndZ = southRampEndZ + dz,
    )
}

/**
 * Each half-extent becomes the distance from the centre to the dragged point on its axis, at least
 * ARENA_MIN_HALF, so the blob grows equally on both sides. The corner radius is lowered if it
 * exceeds the smaller new half. Example: centre (500, 500) and point (620, 540) give halves 120
 * and 40 and a corner radius of at most 40.
 */
internal fun ArenaLayout.Blob.resizedAround(corner: Vector2) = copy(
    halfX = maxOf(ARENA_MIN_HALF, kotlin.math.abs(corner.x - centerX)),
    halfZ = maxOf(ARENA_MIN_HALF, kotlin.math.abs(corner.y - centerZ)),
    cornerRadius = minOf(cornerRadius, minOf(maxOf(ARENA_MIN_HALF, kotlin.math.abs(corner.x - centerX)), maxOf(ARENA_MIN_HALF, kotlin.math.abs(corner.y - centerZ)))),
)

/**
 * Clamped between 0 and the smaller half-extent, so the rounding cannot exceed the shape's short
 * side.
 */
internal fun ArenaLayout.Blob.withCornerRadius(value: Float) =
    copy(cornerRadius = value.coerceIn(0f, minOf(halfX, halfZ)))

/**
 * Sets one full extent: size is halved into the half-extent for the axis id names, at least
 * ARENA_MIN_HALF, and the corner radius is then capped to fit.
 */
private fun ArenaLayout.Blob.withSize(id: ArenaFieldId, size: Float): ArenaLayout.Blob {
    val next = if (id == ArenaFieldId.Width) copy(halfX = maxOf(ARENA_MIN_HALF, size * 0.5f))
    else copy(halfZ = maxOf(ARENA_MIN_HALF, size * 0.5f))
    return next.copy(cornerRadius = minOf(next.cornerRadius, minOf(next.halfX, next.halfZ)))
}

/**
 * Changes one axis about the box's centre and leaves the other axis untouched. Example: x 100 and
 * width 200 set to width 300 give centre 200 and x 50.
 */
private fun Obstacle.withSize(id: ArenaFieldId, size: Float): Obstacle {
    val centerX = x + width * 0.5f
    val centerZ = y + height * 0.5f
    return if (id == ArenaFieldId.Width) Obstacle(centerX - size * 0.5f, y, size, height)
    else Obstacle(x, centerZ - size * 0.5f, width, size)
}

/**
 * Drags one corner while the opposite corner stays put as the anchor, and the box can flip past
 * the anchor. Example: x 100 and width 200 with a west handle anchor at 300. Dragging to 150 gives
 * x 150 and width 150; dragging to 280 gives the minimum width 60 at x 240.
 */
private fun Obstacle.resized(handle: ResizeHandle, corner: Vector2): Obstacle {
    val westEdge = handle == ResizeHandle.NorthWest || handle == ResizeHandle.SouthWest
    val northEdge = handle == ResizeHandle.NorthWest || handle == ResizeHandle.NorthEast
    // A west handle anchors on the east edge and any other handle on the west edge. Z works the
    // same way with north and south.
    val anchorX = if (westEdge) x + width else x
    val anchorZ = if (northEdge) y + height else y
    // The extent is the distance to the anchor, at least ARENA_MIN_SIZE, so a drag onto the anchor
    // still leaves a 60-unit box.
    val nextWidth = maxOf(ARENA_MIN_SIZE, kotlin.math.abs(corner.x - anchorX))
    val nextHeight = maxOf(ARENA_MIN_SIZE, kotlin.math.abs(corner.y - anchorZ))
    // When the point lies before the anchor the box extends back from it; otherwise it extends
    // forward.
    return Obstacle(
        x = if (corner.x < anchorX) anchorX - nextWidth else anchorX,
        y = if (corner.y < anchorZ) anchorZ - nextHeight else anchorZ,
        width = nextWidth,
        height = nextHeight,
    )
}

/**
 * Width is set symmetrically about centerX from the dragged X, never below both edges plus
 * ARENA_MIN_SIZE. A north handle moves the north ramp start and any other handle the south ramp
 * end, each kept ARENA_MIN_SIZE clear of its deck station; the deck stations do not move.
 */
private fun ArenaLayout.BridgeDescriptor.resized(handle: ResizeHandle, corner: Vector2): ArenaLayout.BridgeDescriptor {
    val northEdge = handle == ResizeHandle.NorthWest || handle == ResizeHandle.NorthEast
    // Example: a centerX of 1000 dragged to X 1150 gives width 300, provided the edges are narrow
    // enough that the floor stays below that.
    val nextDeck = maxOf(edgeWidth * 2f + ARENA_MIN_SIZE, kotlin.math.abs(corner.x - centerX) * 2f)
    return copy(
        width = nextDeck,
        northRampStartZ = if (northEdge) minOf(corner.y, northDeckStartZ - ARENA_MIN_SIZE) else northRampStartZ,
        southRampEndZ = if (northEdge) southRampEndZ else maxOf(corner.y, southDeckEndZ + ARENA_MIN_SIZE),
    )
}

/**
 * An out-of-range index returns this list itself, so callers get an equal definition and mutate
 * records no step.
 */
internal fun <T> List<T>.replaced(index: Int, transform: (T) -> T) =
    if (index !in indices) this else mapIndexed { i, item -> if (i == index) transform(item) else item }

/**
 * Drops one entry and shifts later indexes down by one; an out-of-range index leaves the list as
 * it is.
 */
internal fun <T> List<T>.without(index: Int) =
    if (index !in indices) this else filterIndexed { i, _ -> i != index }
