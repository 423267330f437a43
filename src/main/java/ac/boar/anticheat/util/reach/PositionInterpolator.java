package ac.boar.anticheat.util.reach;

import ac.boar.anticheat.compensated.cache.entity.state.CachedEntityState;
import ac.boar.anticheat.util.math.Vec3;

/**
 * Moves an entity's position toward the last server position over the client's interpolation
 * steps, one step per tick, as the client shows it.
 */
public class PositionInterpolator implements Cloneable {
    // Ticks the client takes to reach a server position.
    private static final int STEPS = 3;

    private final CachedEntityState owner;
    private Vec3 targetPos;
    private int step;

    public PositionInterpolator(CachedEntityState owner) {
        this.owner = owner;
    }

    public boolean isInterpolating() {
        return this.step > 0;
    }

    /**
     * The remaining steps before this tick; 1 means the next tick is the last one.
     */
    public int getStep() {
        return this.step;
    }

    /**
     * The last target, kept after it is reached; null when there is none or it was cleared.
     */
    public Vec3 getTargetPos() {
        return this.targetPos;
    }

    /**
     * Starts a new interpolation from wherever the owner is now.
     */
    public void refreshPositionAndAngles(Vec3 pos) {
        this.targetPos = pos;
        this.step = STEPS;
    }

    /**
     * One step: with 3 steps left the owner moves 1/3 of the way, then 1/2, and the last step lands
     * exactly on the target.
     */
    public void tick() {
        if (this.step <= 0) {
            return;
        }
        Vec3 pos = this.owner.getPos();
        if (this.step == 1) {
            this.owner.setPos(this.targetPos.clone());
        } else {
            float fraction = 1.0F / this.step;
            this.owner.setPos(new Vec3(pos.x + (this.targetPos.x - pos.x) * fraction,
                    pos.y + (this.targetPos.y - pos.y) * fraction,
                    pos.z + (this.targetPos.z - pos.z) * fraction));
        }
        this.step--;
    }

    public void clear() {
        this.targetPos = null;
        this.step = 0;
    }

    /**
     * A copy of the target and steps left. It still moves the state it was made for.
     */
    @Override
    public PositionInterpolator clone() {
        PositionInterpolator copy = new PositionInterpolator(this.owner);
        copy.targetPos = this.targetPos == null ? null : this.targetPos.clone();
        copy.step = this.step;
        return copy;
    }
}
