package ac.boar.anticheat.collision;

import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves boxes through the compensated world: the movement is clipped axis by axis (y, then x,
 * then z) against the block colliders and the boats. Every block read goes through the world, so
 * an open trackBlockReads() sees whether they were all known.
 */
public final class Collider {
    // A move longer than this is cut to it before collision, so a broken velocity cannot sweep
    // more than a few chunks.
    private static final float MAX_MOVE = 16.0F;

    private Collider() {
    }

    /**
     * requestedMovement is the move after the 16-block cut; clippedMovement what the box moved by
     * colliding (a depenetration push not included); finalBox the box afterwards.
     */
    public record MoveResult(Vec3 requestedMovement, Vec3 clippedMovement, Box finalBox) {
    }

    /**
     * The boat's move. First the box is pushed out of the blocks it already overlaps, each along
     * its shallowest way out (up or sideways), by no more per axis than
     * depenetration.maxPushOut allows. The one-way boxes of depenetration do not push: the box may
     * stay in them and leave them, and like any collider they only stop movement into them. The
     * penetration found is then handed to depenetration.completeMove with pushTowardsClosestSpace.
     */
    public static MoveResult collideActorBox(BoarPlayer player, Box box, Vec3 movement, DepenetrationState depenetration,
                                             boolean pushTowardsClosestSpace) {
        Vec3 requested = clamp(movement);
        List<Box> oneWay = depenetration.oneWayBoxes();
        Vec3 allowed = depenetration.maxPushOut(null);
        float[] limit = {allowed.x, allowed.y, allowed.z};
        float[] push = new float[3];
        float penetration = 0.0F;
        Box start = box;
        for (Box block : player.compensatedWorld.collectColliders(new ArrayList<>(), box)) {
            // An earlier push may already have cleared this block.
            if (oneWay.contains(block) || !block.intersects(start)) {
                continue;
            }
            float[] out = shallowestWayOut(block, start);
            int axis = (int) out[0];
            penetration += Math.abs(out[1]);
            push[axis] = Math.max(-limit[axis], Math.min(limit[axis], push[axis] + out[1]));
            start = box.offset(push[0], push[1], push[2]);
        }
        Vec3 clipped = clip(colliders(player, start.stretch(requested)), start, requested);
        depenetration.completeMove(penetration, pushTowardsClosestSpace);
        return new MoveResult(requested, clipped, start.offset(clipped.x, clipped.y, clipped.z));
    }

    /**
     * A move that steps up to stepHeight when a horizontal part was blocked and the box was on
     * ground (or lands in this move): the box rises as far as it can, moves across, then comes
     * down again. The step is kept only if it gets further horizontally. Example: stepping 1.0625
     * clears a one-block ledge, 0.5625 does not.
     */
    public static MoveResult collideBox(BoarPlayer player, Box box, Vec3 movement, float stepHeight, boolean onGround) {
        Vec3 requested = clamp(movement);
        Vec3 clipped = clip(colliders(player, box.stretch(requested)), box, requested);
        boolean blocked = clipped.x != requested.x || clipped.z != requested.z;
        boolean grounded = onGround || requested.y < 0.0F && clipped.y != requested.y;
        if (stepHeight > 0.0F && blocked && grounded) {
            Vec3 stepped = step(player, box, requested, stepHeight);
            if (stepped.horizontalLengthSquared() > clipped.horizontalLengthSquared()) {
                clipped = stepped;
            }
        }
        return new MoveResult(requested, clipped, box.offset(clipped.x, clipped.y, clipped.z));
    }

    private static Vec3 step(BoarPlayer player, Box box, Vec3 movement, float stepHeight) {
        Box reach = box.stretch(new Vec3(movement.x, stepHeight, movement.z)).stretch(new Vec3(0.0F, movement.y, 0.0F));
        List<Box> colliders = colliders(player, reach);
        float up = clip(colliders, box, new Vec3(0.0F, stepHeight, 0.0F)).y;
        Box raised = box.offset(0.0F, up, 0.0F);
        Vec3 across = clip(colliders, raised, new Vec3(movement.x, 0.0F, movement.z));
        // Down by the rise and by the move's own fall.
        float down = clip(colliders, raised.offset(across.x, 0.0F, across.z), new Vec3(0.0F, movement.y - up, 0.0F)).y;
        return new Vec3(across.x, up + down, across.z);
    }

    private static List<Box> colliders(BoarPlayer player, Box region) {
        return player.compensatedWorld.collectColliders(player.compensatedWorld.getEntityCollisions(region), region);
    }

    /**
     * Clips y first, then x, then z, each from where the box stands after the axes before it.
     */
    private static Vec3 clip(List<Box> colliders, Box box, Vec3 movement) {
        float y = movement.y;
        for (Box collider : colliders) {
            y = collider.calculateYOffset(box, y);
        }
        box = box.offset(0.0F, y, 0.0F);
        float x = movement.x;
        for (Box collider : colliders) {
            x = collider.calculateXOffset(box, x);
        }
        box = box.offset(x, 0.0F, 0.0F);
        float z = movement.z;
        for (Box collider : colliders) {
            z = collider.calculateZOffset(box, z);
        }
        return new Vec3(x, y, z);
    }

    /**
     * {axis, signed distance} of the shortest push that separates box from block, axes 0 to 2 for
     * x, y and z. The box goes up or sideways, never down into the ground; on a tie up wins.
     */
    private static float[] shallowestWayOut(Box block, Box box) {
        float[] ways = {
                block.maxY - box.minY,
                block.maxX - box.minX, block.minX - box.maxX,
                block.maxZ - box.minZ, block.minZ - box.maxZ
        };
        int[] axes = {1, 0, 0, 2, 2};
        int best = 0;
        for (int i = 1; i < ways.length; i++) {
            if (Math.abs(ways[i]) < Math.abs(ways[best])) {
                best = i;
            }
        }
        return new float[]{axes[best], ways[best]};
    }

    private static Vec3 clamp(Vec3 movement) {
        float lengthSquared = movement.lengthSquared();
        if (lengthSquared <= MAX_MOVE * MAX_MOVE) {
            return movement.clone();
        }
        return movement.multiply(MAX_MOVE / (float) Math.sqrt(lengthSquared));
    }
}
