/*
 * An immutable axis-aligned float box for collision maths, where each operation builds a new box.
 * A move is handled in two steps. First, stretch grows the mover's box along the move so that
 * colliders in its path can be gathered. Then the per-axis offset methods clip the move against
 * each collider. Equality and hashing compare the six bounds by value.
 */
package ac.boar.anticheat.util.math;

/**
 * Axis-aligned box with float bounds. Every operation returns a new box.
 */
public final class Box implements Cloneable {
    public static final Box EMPTY = new Box(0, 0, 0, 0, 0, 0);

    public final float minX, minY, minZ, maxX, maxY, maxZ;

    public Box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public Box offset(float dx, float dy, float dz) {
        return new Box(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    /**
     * An amount larger than half a side leaves min above max on that axis, and intersects then
     * returns false for it.
     */
    public Box contract(float amount) {
        return this.expand(-amount);
    }

    public Box expand(float amount) {
        return new Box(minX - amount, minY - amount, minZ - amount, maxX + amount, maxY + amount, maxZ + amount);
    }

    // Grows the box towards the direction of the movement, for collecting colliders along a move.
    public Box stretch(Vec3 movement) {
        // A 0..1 box moved by (-0.5, 2, 0) spans -0.5..1 on X, 0..3 on Y and 0..1 on Z.
        return new Box(minX + Math.min(0, movement.x), minY + Math.min(0, movement.y), minZ + Math.min(0, movement.z),
                maxX + Math.max(0, movement.x), maxY + Math.max(0, movement.y), maxZ + Math.max(0, movement.z));
    }

    public Box union(Box other) {
        return new Box(Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
                Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
    }

    /**
     * The comparisons are strict, so boxes that only share a face do not intersect: maxX 1 against
     * minX 1 gives false.
     */
    public boolean intersects(Box other) {
        return minX < other.maxX && maxX > other.minX
                && minY < other.maxY && maxY > other.minY
                && minZ < other.maxZ && maxZ > other.minZ;
    }

    /**
     * How far the other box may move by offsetX before it hits this box. The move is clipped only
     * when the boxes overlap on the other two axes and the other box starts on the near side.
     */
    public float calculateXOffset(Box other, float offsetX) {
        // For example, this box starts at minX 2 and the other ends at maxX 1.5; a move of 1 is
        // cut to 0.5. If the other box already overlaps on X, its move is returned unchanged.
        if (other.maxY <= minY || other.minY >= maxY || other.maxZ <= minZ || other.minZ >= maxZ) return offsetX;
        if (offsetX > 0 && other.maxX <= minX) return Math.min(offsetX, minX - other.maxX);
        if (offsetX < 0 && other.minX >= maxX) return Math.max(offsetX, maxX - other.minX);
        return offsetX;
    }

    /**
     * The same rule on Y, with X and Z as the axes that must overlap. A downward move is cut where
     * the other box's bottom meets this box's top.
     */
    public float calculateYOffset(Box other, float offsetY) {
        if (other.maxX <= minX || other.minX >= maxX || other.maxZ <= minZ || other.minZ >= maxZ) return offsetY;
        if (offsetY > 0 && other.maxY <= minY) return Math.min(offsetY, minY - other.maxY);
        if (offsetY < 0 && other.minY >= maxY) return Math.max(offsetY, maxY - other.minY);
        return offsetY;
    }

    /**
     * The same rule on Z, with X and Y as the axes that must overlap.
     */
    public float calculateZOffset(Box other, float offsetZ) {
        if (other.maxX <= minX || other.minX >= maxX || other.maxY <= minY || other.minY >= maxY) return offsetZ;
        if (offsetZ > 0 && other.maxZ <= minZ) return Math.min(offsetZ, minZ - other.maxZ);
        if (offsetZ < 0 && other.minZ >= maxZ) return Math.max(offsetZ, maxZ - other.minZ);
        return offsetZ;
    }

    /**
     * A plain copy through the constructor, with no call to Object.clone.
     */
    @Override
    public Box clone() {
        return new Box(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Float.compare makes NaN equal to NaN and 0.0 different from -0.0, which agrees with
     * Float.hashCode below.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Box box && Float.compare(minX, box.minX) == 0 && Float.compare(minY, box.minY) == 0
                && Float.compare(minZ, box.minZ) == 0 && Float.compare(maxX, box.maxX) == 0
                && Float.compare(maxY, box.maxY) == 0 && Float.compare(maxZ, box.maxZ) == 0;
    }

    @Override
    public int hashCode() {
        int result = Float.hashCode(minX);
        result = 31 * result + Float.hashCode(minY);
        result = 31 * result + Float.hashCode(minZ);
        result = 31 * result + Float.hashCode(maxX);
        result = 31 * result + Float.hashCode(maxY);
        return 31 * result + Float.hashCode(maxZ);
    }

    @Override
    public String toString() {
        return "Box[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
