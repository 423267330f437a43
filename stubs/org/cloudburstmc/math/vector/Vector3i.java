// Stand-in for CloudburstMC Math's Vector3i: an immutable int triple (block position) with only the members this project uses.
package org.cloudburstmc.math.vector;

import org.cloudburstmc.math.GenericMath;

public final class Vector3i {
    private final int x;
    private final int y;
    private final int z;

    private Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3i from(int x, int y, int z) {
        return new Vector3i(x, y, z);
    }

    /**
     * Floors each axis, so negative coordinates land in the block that contains them.
     */
    public static Vector3i from(float x, float y, float z) {
        return new Vector3i(GenericMath.floor(x), GenericMath.floor(y), GenericMath.floor(z));
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getZ() {
        return this.z;
    }

    public Vector3i add(int x, int y, int z) {
        return new Vector3i(this.x + x, this.y + y, this.z + z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector3i v && this.x == v.x && this.y == v.y && this.z == v.z;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * this.x + this.y) + this.z;
    }

    @Override
    public String toString() {
        return "(" + this.x + ", " + this.y + ", " + this.z + ")";
    }
}
