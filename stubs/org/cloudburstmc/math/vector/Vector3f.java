// Stand-in for CloudburstMC Math's Vector3f: an immutable float triple with only the members this project uses.
package org.cloudburstmc.math.vector;

/**
 * Immutable float triple; add returns a new instance, and Float.compare equality makes NaN equal
 * NaN but 0.0 unequal to -0.0.
 */
public final class Vector3f {
    public static final Vector3f ZERO = new Vector3f(0f, 0f, 0f);

    private final float x;
    private final float y;
    private final float z;

    private Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3f from(float x, float y, float z) {
        return new Vector3f(x, y, z);
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }

    public float getZ() {
        return this.z;
    }

    public Vector3f add(Vector3f v) {
        return this.add(v.x, v.y, v.z);
    }

    public Vector3f add(float x, float y, float z) {
        return new Vector3f(this.x + x, this.y + y, this.z + z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector3f v && Float.compare(this.x, v.x) == 0
                && Float.compare(this.y, v.y) == 0 && Float.compare(this.z, v.z) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * Float.hashCode(this.x) + Float.hashCode(this.y)) + Float.hashCode(this.z);
    }

    @Override
    public String toString() {
        return "(" + this.x + ", " + this.y + ", " + this.z + ")";
    }
}
