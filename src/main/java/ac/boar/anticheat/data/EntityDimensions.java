/*
 * Holds an entity's width and height and builds its box from a bottom-centre position, spreading
 * half the width each way on x and z.
 */
package ac.boar.anticheat.data;

import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;

public record EntityDimensions(float width, float height) {
    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height);
    }

    /**
     * The box whose bottom centre is the given position.
     */
    public Box getBoxAt(float x, float y, float z) {
        // Example: width 0.6 at x 10 spans 9.7 to 10.3; height only extends upward from y.
        float half = this.width / 2.0F;
        return new Box(x - half, y, z - half, x + half, y + this.height, z + half);
    }

    public Box getBoxAt(Vec3 position) {
        return this.getBoxAt(position.x, position.y, position.z);
    }
}
