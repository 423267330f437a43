// Stand-in for CloudburstMC Math's Vector2f: an immutable float pair with only the members this project uses.
package org.cloudburstmc.math.vector;

/**
 * Immutable float pair; Float.compare equality makes NaN equal NaN but 0.0 unequal to -0.0.
 */
public final class Vector2f {
    public static final Vector2f ZERO = new Vector2f(0f, 0f);

    private final float x;
    private final float y;

    private Vector2f(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static Vector2f from(float x, float y) {
        return new Vector2f(x, y);
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector2f v && Float.compare(this.x, v.x) == 0 && Float.compare(this.y, v.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.hashCode(this.x) + Float.hashCode(this.y);
    }

    @Override
    public String toString() {
        return "(" + this.x + ", " + this.y + ")";
    }
}
