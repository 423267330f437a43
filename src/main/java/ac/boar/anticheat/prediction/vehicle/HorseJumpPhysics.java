/*
 * Static helpers for horse jumping: whether the ridden entity carries a movement-control flag, how
 * a charged jump request scales, how far yaw turns toward an intended heading, and the launch
 * velocity.
 */
package ac.boar.anticheat.prediction.vehicle;

import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.util.MathUtil;
import ac.boar.anticheat.util.math.Vec3;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;

public final class HorseJumpPhysics {
    private HorseJumpPhysics() {
    }

    /**
     * A null horse counts as having no flag.
     */
    public static boolean hasControlFlag(final EntityCache horse) {
        return horse != null
                && (horse.hasFlag(EntityFlag.WASD_CONTROLLED) || horse.hasFlag(EntityFlag.WASD_AIR_CONTROLLED));
    }

    /**
     * Ramps from 0.4 at 0 to about 0.7956 at 89, then jumps to 1.0 from 90 on; 45 gives 0.6. A
     * negative request throws.
     */
    public static float scale(final int request) {
        if (request < 0) {
            throw new IllegalArgumentException("Negative horse jump request");
        }
        return request >= 90 ? 1.0F : 0.4F + 0.4F * request / 90.0F;
    }

    /**
     * Turns by a fraction of the wrapped gap: 0.35 of it for tiny gaps, falling to a floor of
     * 0.126 from 28.8 degrees on. A 20-degree gap gives 25/90 * 0.7, about 0.194, so a turn of
     * about 3.9 degrees; a 90-degree gap turns 11.34 degrees.
     */
    public static float turn(final float yaw, final float intentYaw) {
        float diff = MathUtil.wrapYaw(intentYaw - yaw);
        float multiplier = Math.max(0.18F, (45.0F - Math.min(Math.abs(diff), 45.0F)) / 90.0F);
        return MathUtil.wrapYaw(yaw + diff * (multiplier * 0.7F));
    }

    public static Vec3 launch(
            final Vec3 velocity,
            final float jumpStrength,
            final float jumpScale,
            final float boost,
            final float blockFactor,
            final float yaw,
            final float forward
    ) {
        float x = velocity.x;
        float z = velocity.z;
        // Vertical speed replaces the old y: blockFactor * (boost + strength * scale), so strength
        // 0.7, scale 1, boost 0.1 and factor 0.6 give 0.48. A NaN factor gives NaN.
        float y = blockFactor * boost + blockFactor * (jumpStrength * jumpScale);

        // Forward input adds a push of 0.4 * scale along the facing, changing x by -sin(yaw) and z
        // by cos(yaw); the second call reads a quarter turn ahead to get the cosine.
        if (forward > 0.0F) {
            float angle = yaw * 0.017453292F;
            // angle*10430.378 equals yaw*65536/360. 16384 below is a quarter of 65536.
            float tableIndex = angle * 10430.378F;
            x -= MathUtil.sin(tableIndex) * 0.4F * jumpScale;
            z += MathUtil.sin(tableIndex + 16384.0F) * 0.4F * jumpScale;
        }

        return new Vec3(x, y, z);
    }
}
