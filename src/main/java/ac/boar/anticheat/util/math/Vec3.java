/*
 * A three-float vector with public mutable fields, used for positions and movement. Its arithmetic
 * builds new vectors, so only direct field writes change an instance. ZERO is one instance shared
 * by every user, so its fields must stay unchanged.
 */
package ac.boar.anticheat.util.math;

import org.cloudburstmc.math.vector.Vector3f;

/**
 * Mutable three-float vector. Arithmetic returns new instances and leaves the receiver unchanged.
 */
public class Vec3 implements Cloneable {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    public float x, y, z;

    public Vec3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies the three components of a network-library Vector3f into a new Vec3.
     */
    public Vec3(Vector3f vector) {
        this(vector.getX(), vector.getY(), vector.getZ());
    }

    public Vec3 add(Vec3 other) {
        return new Vec3(this.x + other.x, this.y + other.y, this.z + other.z);
    }

    public Vec3 subtract(Vec3 other) {
        return new Vec3(this.x - other.x, this.y - other.y, this.z - other.z);
    }

    /**
     * Component-wise product: (1, 2, 3) times (0, 1, 0) gives (0, 2, 0).
     */
    public Vec3 multiply(Vec3 other) {
        return new Vec3(this.x * other.x, this.y * other.y, this.z * other.z);
    }

    public Vec3 multiply(float factor) {
        return new Vec3(this.x * factor, this.y * factor, this.z * factor);
    }

    /**
     * Lowers only Y, so (0, 64, 0).down(1) is (0, 63, 0).
     */
    public Vec3 down(float amount) {
        return new Vec3(this.x, this.y - amount, this.z);
    }

    // Computed in double so that tiny differences do not underflow to an exact match.
    public float distanceTo(Vec3 other) {
        double dx = (double) this.x - other.x, dy = (double) this.y - other.y, dz = (double) this.z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Uses the same double differences as distanceTo, but skips the square root.
     */
    public float squaredDistanceTo(Vec3 other) {
        double dx = (double) this.x - other.x, dy = (double) this.y - other.y, dz = (double) this.z - other.z;
        return (float) (dx * dx + dy * dy + dz * dz);
    }

    /**
     * Unlike the distance methods, this length is squared and summed in float.
     */
    public float length() {
        return (float) Math.sqrt(this.lengthSquared());
    }

    public float lengthSquared() {
        return this.x * this.x + this.y * this.y + this.z * this.z;
    }

    public float horizontalLengthSquared() {
        return this.x * this.x + this.z * this.z;
    }

    /**
     * Returns an independent copy, so writing into its fields leaves the original unchanged.
     */
    @Override
    public Vec3 clone() {
        return new Vec3(this.x, this.y, this.z);
    }

    @Override
    public String toString() {
        return "(" + this.x + ", " + this.y + ", " + this.z + ")";
    }
}
