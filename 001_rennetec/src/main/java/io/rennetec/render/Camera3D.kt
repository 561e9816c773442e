/*
 * Holds an immutable perspective camera pose, with builders for a fixed arena overview and a chase
 * pose that follows a kart. viewProjection applies the view matrix first and the perspective
 * matrix after it. lerp blends from one pose toward another, which suits easing a current camera
 * toward the chase pose.
 */
package io.rennetec.render

import io.rennetec.game.Kart
import io.rennetec.render.math.Mat4
import io.rennetec.render.math.Vec3
import kotlin.math.cos
import kotlin.math.sin

data class Camera3D(
    val eye: Vec3,
    val target: Vec3,
    val fovY: Float = 50f,
    val near: Float = 20f,
    val far: Float = 5000f,
) {
    fun viewMatrix(): Mat4 = Mat4.lookAt(eye, target)

    /**
     * Aspect is clamped to at least 0.1, so a zero or negative aspect never reaches the
     * perspective matrix.
     */
    fun viewProjection(aspect: Float): Mat4 =
        Mat4.perspective(fovY, aspect.coerceAtLeast(0.1f), near, far).multiply(viewMatrix())

    companion object {
        private const val BOOM_BACK = 168f
        private const val BOOM_UP = 134f
        private const val AIM_AHEAD = 148f
        private const val AIM_HEIGHT = 6f

        // Wide framing of the whole 5760×3840 arena from a high angle.
        fun arenaOverview(): Camera3D {
            val cx = 2880f
            val cz = 1920f
            // The scale is about 1.0667. It raises the eye from 5150 to about 5493 and moves it
            // back from 850 to about 907 past the centre. The target offset grows from 80 to about
            // 85.
            val framingScale = 1.4f / 1.3125f
            return Camera3D(
                eye = Vec3(cx, 5150f * framingScale, cz + 850f * framingScale),
                target = Vec3(cx, 0f, cz - 80f * framingScale),
                fovY = 44f,
                near = 400f,
                far = 9000f,
            )
        }

        // Desired chase pose for the player's kart: boom behind and above, aimed
        // ahead of the nose so you see where you are steering.
        fun desiredChase(player: Kart): Camera3D {
            val yaw = player.angle
            val heading = Vec3(cos(yaw), 0f, sin(yaw))
            val velocityForward = Vec3(player.velocity.x, 0f, player.velocity.y).normalized()
            val drift = player.speedRatio.coerceIn(0f, 1f) * 0.2f
            // Forward blends the nose heading with the direction of travel, giving velocity up to
            // 20% weight at full speed. For example, a speedRatio of 0.5 weights heading 0.9 and
            // velocity 0.1.
            val forward = (heading * (1f - drift) + velocityForward * drift).normalized()
            val car = Vec3(player.position.x, 0f, player.position.y)
            val speed = player.speedRatio.coerceIn(0f, 1f)
            val cameraFov = 52f + speed * 4f
            // The kart's 2D y maps to world z on the ground plane. At rest the boom sits 168 back
            // and 134 up, with the aim 148 ahead and a field of view of 52. At full speed these
            // become 182, 140, 170 and 56.
            val eye = car - forward * (BOOM_BACK + speed * 14f) +
                Vec3(0f, BOOM_UP + speed * 6f, 0f)
            val target = car + forward * (AIM_AHEAD + speed * 22f) + Vec3(0f, AIM_HEIGHT, 0f)
            return Camera3D(eye, target, fovY = cameraFov, near = 16f, far = 6500f)
        }

        // Blends eye, target and field of view; near and far are taken from [from].
        fun lerp(from: Camera3D, to: Camera3D, t: Float): Camera3D {
            // Clamping t keeps the blend between the two poses, so it never overshoots.
            val f = t.coerceIn(0f, 1f)
            return Camera3D(
                eye = from.eye + (to.eye - from.eye) * f,
                target = from.target + (to.target - from.target) * f,
                fovY = from.fovY + (to.fovY - from.fovY) * f,
                near = from.near,
                far = from.far,
            )
        }
    }
}
