/*
 * Static helpers for the client-matching movement maths. A sine table is filled once at class load
 * and read by a pre-scaled index. The rest are small float helpers, angle wrapping, and a yaw
 * rotation of a seat offset; seatPosition adds that rotated offset to a vehicle position.
 */
package ac.boar.anticheat.util;

import ac.boar.anticheat.util.math.Vec3;

import org.cloudburstmc.math.vector.Vector3f;

public final class MathUtil {
    // 65536-entry sine table indexed by angle * 65536 / (2 pi), as the client computes movement.
    private static final float[] SIN_TABLE = new float[65536];

    static {
        // Each entry is computed in double and then narrowed to float, so index 16384 holds
        // sin(pi/2) = 1.
        for (int i = 0; i < SIN_TABLE.length; i++) {
            SIN_TABLE[i] = (float) Math.sin(i * Math.PI * 2.0 / 65536.0);
        }
    }

    private MathUtil() {
    }

    public static float sin(float tableIndex) {
        // The cast truncates toward zero and the mask keeps the low 16 bits, so any index wraps
        // into the table: -1 reads entry 65535 and 65536 reads entry 0.
        return SIN_TABLE[(int) tableIndex & 0xFFFF];
    }

    public static boolean finite(Vec3 v) {
        return Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z);
    }

    public static boolean finite(Vector3f v) {
        // Only this overload treats null as not finite; the Vec3 overload reads the fields
        // directly.
        return v != null && Float.isFinite(v.getX()) && Float.isFinite(v.getY()) && Float.isFinite(v.getZ());
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static int sign(float v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    public static float square(float v) {
        return v * v;
    }

    /**
     * Wraps an angle to [-180, 180). Values already in range come back unchanged.
     */
    public static float wrapYaw(float degrees) {
        // Java's % keeps the dividend's sign, so the remainder lies in (-360, 360) before the two
        // corrections: 190 gives -170, -190 gives 170 and 540 gives 180, then -180.
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    public static float wrapDegrees(float degrees) {
        return wrapYaw(degrees);
    }

    /**
     * The seat offset turned by the actor's yaw around the Y axis; Y stays as it is.
     */
    public static Vector3f seatShift(float yaw, Vector3f seatOffset) {
        // With yaw 90 the angle is -90 degrees, so cos is about 0 and sin about -1, which turns
        // offset (0, 0, 1) into about (-1, 0, 0).
        double radians = Math.toRadians(-yaw);
        float cos = (float) Math.cos(radians), sin = (float) Math.sin(radians);
        float x = seatOffset.getX() * cos + seatOffset.getZ() * sin;
        float z = seatOffset.getZ() * cos - seatOffset.getX() * sin;
        return Vector3f.from(x, seatOffset.getY(), z);
    }

    public static Vec3 seatPosition(Vec3 vehiclePos, float yaw, Vector3f seatOffset) {
        Vector3f shift = seatShift(yaw, seatOffset);
        return new Vec3(vehiclePos.x + shift.getX(), vehiclePos.y + shift.getY(), vehiclePos.z + shift.getZ());
    }
}
