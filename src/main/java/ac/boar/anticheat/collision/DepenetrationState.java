/*
 * Tracks penetration state across moves as bit flags, an intrinsic push-out vector, a list of
 * one-way boxes and the last penetration sum. completeMove updates the flags after each move.
 * maxPushOut reads the flags and the box list to choose the allowed push-out per axis. copy and
 * restore rebuild the lists and vectors so a state can be saved and rolled back.
 */
package ac.boar.anticheat.collision;

import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;

import java.util.ArrayList;
import java.util.List;

public final class DepenetrationState {
    /**
     * Sums at or above this count as penetration in both penetratedLastMove and completeMove.
     */
    private static final float PENETRATION_THRESHOLD = 0.000001f;
    /**
     * Bits of the flags field: PENETRATED marks one penetrating move, and CONSECUTIVELY_PENETRATED
     * is added on a second one in a row.
     */
    private static final int PENETRATED = 2;
    private static final int CONSECUTIVELY_PENETRATED = 4;
    private static final int PUSH_TOWARDS_CLOSEST_SPACE = 16;

    private int flags;
    /**
     * Per-axis lower bound on what maxPushOut returns; stored through clone() on entry and in
     * restore.
     */
    private Vec3 intrinsic;
    /**
     * Boxes are added through clone() and compared with equals so no duplicate is stored.
     */
    private final List<Box> oneWayBoxes = new ArrayList<>();
    private float lastPenetrationSum;

    public DepenetrationState() {
        this(new Vec3(0.0f, 0.0f, 0.0f));
    }

    public DepenetrationState(final Vec3 intrinsic) {
        this.intrinsic = intrinsic.clone();
    }

    public int flags() {
        return flags;
    }

    public float lastPenetrationSum() {
        return lastPenetrationSum;
    }

    public boolean penetratedLastMove() {
        return lastPenetrationSum >= PENETRATION_THRESHOLD;
    }

    public boolean consecutivelyPenetrated() {
        return (flags & CONSECUTIVELY_PENETRATED) != 0;
    }

    /**
     * Returns an unmodifiable list of Box.clone results, so the internal list is never handed out.
     */
    public List<Box> oneWayBoxes() {
        return oneWayBoxes.stream().map(Box::clone).toList();
    }
    private void setFlag(final int flag, final boolean enabled) {
        flags = enabled ? (flags | flag) : (flags & ~flag);
    }

    /**
     * Takes the per-axis maximum of intrinsic, the base value and nearby when given; e.g.
     * intrinsic (0,0.5,0) with no boxes or flags and nearby (2,0,0) gives (2,1,1).
     */
    public Vec3 maxPushOut(final Vec3 nearby) {
        // no base push-out while inside one-way boxes, penetrating repeatedly or pushing towards the closest space
        final boolean noBaseAllowance = !oneWayBoxes.isEmpty() || (flags & (PUSH_TOWARDS_CLOSEST_SPACE | CONSECUTIVELY_PENETRATED)) != 0;
        final float base = noBaseAllowance ? 0.0f : 1.0f;
        Vec3 allowed = maximum(intrinsic, new Vec3(base, base, base));
        if (nearby != null) {
            allowed = maximum(allowed, nearby);
        }
        return allowed;
    }

    /**
     * Records the sum, mirrors the push flag, then advances the bits: a first penetrating move
     * sets PENETRATED and the next one also sets CONSECUTIVELY_PENETRATED. Any move below the
     * threshold clears both.
     */
    public void completeMove(final float penetrationSum, final boolean pushTowardsClosestSpaceFlag) {
        lastPenetrationSum = penetrationSum;
        this.setFlag(PUSH_TOWARDS_CLOSEST_SPACE, pushTowardsClosestSpaceFlag);

        final boolean penetrated = penetrationSum >= PENETRATION_THRESHOLD;
        if (penetrated) {
            flags |= (flags & PENETRATED) == 0 ? PENETRATED : CONSECUTIVELY_PENETRATED;
        } else {
            flags &= ~(PENETRATED | CONSECUTIVELY_PENETRATED);
        }
    }

    /**
     * Clears only PENETRATED, so the next penetrating move counts as a first one again, while
     * CONSECUTIVELY_PENETRATED stays until a clean move.
     */
    public void onSizeChanged() {
        flags &= ~PENETRATED;
    }

    public void addOneWayBox(final Box box) {
        // Skips a box equal to one already held.
        if (this.oneWayBoxes.stream().noneMatch(box::equals)) {
            this.oneWayBoxes.add(box.clone());
        }
    }

    /**
     * Drops boxes that no longer intersect the actor box; once the list is empty and no blocking
     * flag is set, maxPushOut gives the base allowance of 1 again.
     */
    public void removeSeparatedOneWayBoxes(final Box actorBox) {
        this.oneWayBoxes.removeIf(box -> !box.intersects(actorBox));
    }

    /**
     * Builds a fresh zero-intrinsic state and overwrites every field through restore.
     */
    public DepenetrationState copy() {
        final DepenetrationState copy = new DepenetrationState();
        copy.restore(this);
        return copy;
    }

    public void restore(final DepenetrationState snapshot) {
        // Restoring onto itself must stop here, because clearing oneWayBoxes first would empty the
        // source list too.
        if (snapshot == this) {
            return;
        }
        this.flags = snapshot.flags;
        this.intrinsic = snapshot.intrinsic.clone();
        this.oneWayBoxes.clear();
        for (final Box box : snapshot.oneWayBoxes) {
            this.oneWayBoxes.add(box.clone());
        }
        this.lastPenetrationSum = snapshot.lastPenetrationSum;
    }

    /**
     * Component-wise maximum written into a new Vec3; neither input is modified.
     */
    private static Vec3 maximum(final Vec3 a, final Vec3 b) {
        return new Vec3(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }
}
