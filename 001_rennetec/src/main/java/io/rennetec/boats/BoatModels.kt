package io.rennetec.boats

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.rennetec.render.gltf.GltfModel
import io.rennetec.render.gpu.Bounds3
import io.rennetec.render.math.Vec3
import io.rennetec.resources.Res
import java.util.concurrent.CancellationException
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The shared store of loaded boat models, keyed by [Boat]. Each model is read
 * once and shared by every caller.
 *
 * State that a reactive draw must read is plain Compose state.
 */
object BoatModels {

    /** Boat → its loaded model. */
    val loaded: Map<Boat, GltfModel> get() = models
    private val models = mutableStateMapOf<Boat, GltfModel>()

    /** Bumps whenever a model is installed or the store is cleared, so readers
     *  see a model that resolves after their first read. */
    var revision: Int by mutableStateOf(0)
        private set

    /** Pending load deferreds, so two callers asking at once share one read. */
    private val pending = HashMap<Boat, CompletableDeferred<GltfModel?>>()

    /** The boat's model, or null until [load] resolved it. */
    fun get(boat: Boat): GltfModel? = models[boat]

    /** True once every boat's model has loaded. */
    val allLoaded: Boolean get() = Boat.entries.all { it in models }

    /** Scene-preview model id for a boat. */
    fun modelId(boat: Boat): String = "boat/${boat.id}"

    /** Slot-preview model id for a boat — distinct from the scene [modelId]. */
    fun slotModelId(boat: Boat): String = "boat/${boat.id}/slot"

    /**
     * Reads and decodes [boat]'s model (returning the loaded one when present)
     * and publishes it. A missing/failed resource is logged and yields null,
     * leaving the model absent.
     */
    suspend fun load(boat: Boat): GltfModel? {
        // A model that is already loaded returns at once, with no read and no pending entry.
        models[boat]?.let { return it }
        // Another caller is already reading this boat — await it instead of
        // racing a second decode.
        pending[boat]?.let { return it.await() }
        val waiter = CompletableDeferred<GltfModel?>()
        pending[boat] = waiter
        val model = try {
            read(boat)
        } catch (failure: CancellationException) {
            // Cancellation must reach the awaiting callers, not pass as a
            // finished null load; unregister first so a retry is not poisoned.
            pending.remove(boat)
            // Cancelling the deferred makes every awaiting caller's await throw too, instead of
            // receiving null as though the read had finished.
            waiter.cancel(failure)
            throw failure
        } catch (failure: Throwable) {
            // Printed, not thrown; the boat stays without a model.
            println("boats: ${boat.id} failed to load from ${boat.resource} — $failure")
            // A failed read still completes the waiter with null and clears the pending entry, so
            // a later load tries the read again.
            null
        }
        // Install runs before the pending entry is removed, so a caller arriving in between finds
        // either the model or the deferred, never neither.
        if (model != null) install(boat, model)
        pending.remove(boat)
        waiter.complete(model)
        return model
    }

    /** Loads every boat's model in turn. */
    suspend fun preloadAll() {
        // Boats load one after another, so at most one read is in flight from this call.
        Boat.entries.forEach { load(it) }
    }

    /** Publishes a model and bumps [revision]. */
    fun install(boat: Boat, model: GltfModel) {
        models[boat] = model
        // The revision changes even when a boat is installed again with a different model, so
        // readers keyed on it redraw.
        revision++
    }

    /** Drops all loaded boat models. */
    fun clear() {
        models.clear()
        // The revision bump lets readers that looked at a model before the clear see that it is
        // gone.
        revision++
    }

    /** Reads the resource's bytes, then decodes them on [Dispatchers.Default]. */
    private suspend fun read(boat: Boat): GltfModel {
        val bytes = Res.readBytes(boat.resource)
        return withContext(Dispatchers.Default, BoatModelLoad(bytes, boat))
    }

    /**
     * Puts the model in the boat's fit frame: centred in XZ, turned by the bow
     * yaw, scaled to the fit's length and beam, its lowest point sunk by the
     * fit's sink. Normals take the inverse scale so they stay perpendicular.
     * Every material gets the hull surface finish.
     */
    internal fun fit(model: GltfModel, boat: Boat): GltfModel {
        // With no meshes there is nothing to measure; the min and max would stay at the float
        // limits.
        if (model.meshes.isEmpty()) return model
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var minZ = Float.MAX_VALUE
        // The max Y is never read; placement needs only the lowest point.
        var maxX = -Float.MAX_VALUE; var maxZ = -Float.MAX_VALUE
        for (mesh in model.meshes.values) {
            minX = minOf(minX, mesh.bounds.minimum.x); maxX = maxOf(maxX, mesh.bounds.maximum.x)
            minY = minOf(minY, mesh.bounds.minimum.y)
            minZ = minOf(minZ, mesh.bounds.minimum.z); maxZ = maxOf(maxZ, mesh.bounds.maximum.z)
        }
        val cx = (minX + maxX) * 0.5f
        val cz = (minZ + maxZ) * 0.5f
        val spin = boat.fit.bow.yawRadians
        val c = cos(spin)
        val s = sin(spin)
        // Measure the XZ footprint after the bow turn, so the same length/beam
        // apply no matter where the model's bow faced.
        var turnedMinX = Float.MAX_VALUE; var turnedMaxX = -Float.MAX_VALUE
        var turnedMinZ = Float.MAX_VALUE; var turnedMaxZ = -Float.MAX_VALUE
        for (i in 0 until 4) {
            val wx = (if (i and 1 == 0) minX else maxX) - cx
            val wz = (if (i and 2 == 0) minZ else maxZ) - cz
            val localX = wx * c + wz * s
            turnedMinX = minOf(turnedMinX, localX); turnedMaxX = maxOf(turnedMaxX, localX)
            val localZ = -wx * s + wz * c
            turnedMinZ = minOf(turnedMinZ, localZ); turnedMaxZ = maxOf(turnedMaxZ, localZ)
        }
        // The turned footprint is measured from the four XZ box corners, not the vertices. For
        // example, a 2×4 box turned by a quarter turn spans 4 in X and 2 in Z. Widths are floored
        // at 1e-6 so a flat or single-point model does not divide by zero.
        val scaleX = boat.fit.length / (turnedMaxX - turnedMinX).coerceAtLeast(1e-6f)
        val scaleZ = boat.fit.beam / (turnedMaxZ - turnedMinZ).coerceAtLeast(1e-6f)
        val sink = boat.fit.sink
        fun placePoint(p: Vec3): Vec3 {
            val lx = p.x - cx
            val ly = p.y - minY
            val lz = p.z - cz
            // Height takes scaleX, the length scale, so the hull keeps its proportions along its
            // length. Y is lifted so the lowest point sits at zero before the sink is taken off.
            return Vec3((lx * c + lz * s) * scaleX, ly * scaleX - sink, (-lx * s + lz * c) * scaleZ)
        }
        fun placeNormal(n: Vec3): Vec3 {
            // Normals take the inverse of each axis scale so they stay perpendicular under uneven
            // scaling; Y divides by scaleX to match the height scale used for points.
            return Vec3(
                (n.x * c + n.z * s) / scaleX,
                n.y / scaleX,
                (-n.x * s + n.z * c) / scaleZ,
            ).normalized()
        }
        // Bounds are taken again from the moved points, since the old box no longer fits after the
        // turn and scale.
        val fittedMeshes = model.meshes.mapValues { (_, mesh) ->
            val newPositions = mesh.positions.map(::placePoint)
            mesh.copy(
                positions = newPositions,
                normals = mesh.normals.map(::placeNormal),
                bounds = boundsOf(newPositions),
            )
        }
        val tunedMaterials = model.materials.mapValues { (_, material) ->
            material.copy(
                roughness = HULL_ROUGHNESS,
                metallic = HULL_METALLIC,
            )
        }
        return GltfModel(fittedMeshes, tunedMaterials, model.textures, model.model)
    }

    private fun boundsOf(positions: List<Vec3>): Bounds3 {
        var x0 = Float.MAX_VALUE; var y0 = Float.MAX_VALUE; var z0 = Float.MAX_VALUE
        var x1 = -Float.MAX_VALUE; var y1 = -Float.MAX_VALUE; var z1 = -Float.MAX_VALUE
        // With no positions the bounds come back with the minimum at the float maximum and the
        // maximum at its negative.
        for (p in positions) {
            if (p.x < x0) x0 = p.x; if (p.x > x1) x1 = p.x
            if (p.y < y0) y0 = p.y; if (p.y > y1) y1 = p.y
            if (p.z < z0) z0 = p.z; if (p.z > z1) z1 = p.z
        }
        return Bounds3(Vec3(x0, y0, z0), Vec3(x1, y1, z1))
    }

    const val TEXTURE_MAX_EDGE = 1024

    /** Surface finish given to every hull material; the base colour is kept. */
    const val HULL_ROUGHNESS = 0.42f
    const val HULL_METALLIC = 0.06f
}
