/*
 * Checks box collision offsets and intersection, yaw wrapping and the seat-position helpers
 * against hand-worked numbers.
 */
package ac.boar.anticheat.util;

import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;

import org.cloudburstmc.math.vector.Vector3f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MathRulesTest {
    @Test
    void boxClipsMovementOnlyAgainstBoxesItWouldEnter() {
        Box wall = new Box(1, 0, 0, 2, 1, 1);
        Box mover = new Box(0, 0, 0, 0.5F, 1, 1);
        // The mover's right face is at x 0.5 and the wall starts at x 1, so a move of 2 is cut to
        // the 0.5 gap.
        assertEquals(0.5F, wall.calculateXOffset(mover, 2.0F));
        // Moving away, or passing beside the wall, is not clipped.
        assertEquals(-2.0F, wall.calculateXOffset(mover, -2.0F));
        // Raised by 1, the mover spans y 1 to 2 and the wall spans 0 to 1; the faces only touch,
        // so the move passes unclipped.
        assertEquals(2.0F, wall.calculateXOffset(mover.offset(0, 1, 0), 2.0F));
        Box floor = new Box(0, -1, 0, 1, 0, 1);
        // The mover's bottom already rests on the floor's top at y 0, so it cannot fall at all;
        // raised by 0.25, it can fall only 0.25.
        assertEquals(0.0F, floor.calculateYOffset(mover, -0.5F));
        assertEquals(-0.25F, floor.calculateYOffset(mover.offset(0, 0.25F, 0), -0.5F));
        // Touching faces do not intersect.
        assertFalse(wall.intersects(mover.offset(0.5F, 0, 0)));
        // A shift of 0.51 puts the mover's right face at x 1.01, past the wall's face at 1.
        assertTrue(wall.intersects(mover.offset(0.51F, 0, 0)));
    }

    @Test
    void wrapYawKeepsValuesInRangeExact() {
        assertEquals(170.0F, MathUtil.wrapYaw(170.0F));
        // Results fall in -180 up to but not including 180: 190 becomes -170, 180 becomes -180,
        // and -710 plus 720 gives 10.
        assertEquals(-170.0F, MathUtil.wrapYaw(190.0F));
        assertEquals(-180.0F, MathUtil.wrapYaw(180.0F));
        assertEquals(-180.0F, MathUtil.wrapYaw(-180.0F));
        assertEquals(10.0F, MathUtil.wrapYaw(-710.0F));
        assertEquals(0.1F, MathUtil.wrapYaw(0.1F));
    }

    @Test
    void seatPositionTurnsTheOffsetWithTheYaw() {
        Vector3f forward = Vector3f.from(0, 0.5F, 1);
        // Yaw 90 turns the horizontal offset (0, 1) into (-1, 0), so the seat lands at x 10 - 1 =
        // 9 and z 10. The y offset of 0.5 is added unchanged.
        Vec3 seat = MathUtil.seatPosition(new Vec3(10, 64, 10), 90.0F, forward);
        assertEquals(9.0F, seat.x, 1.0E-6F);
        assertEquals(64.5F, seat.y);
        assertEquals(10.0F, seat.z, 1.0E-6F);
        // With no horizontal offset the yaw does not matter.
        assertEquals(Vector3f.from(0, 2, 0), MathUtil.seatShift(37.0F, Vector3f.from(0, 2, 0)));
        // The sine table is indexed by a quarter turn = 16384.
        assertEquals(1.0F, MathUtil.sin(16384.0F), 1.0E-6F);
        // 65536 is four quarter turns, one full turn, so the sine is back to 0.
        assertEquals(0.0F, MathUtil.sin(65536.0F), 1.0E-6F);
    }
}
