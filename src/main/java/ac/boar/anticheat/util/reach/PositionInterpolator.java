package ac.boar.anticheat.util.reach;

import ac.boar.anticheat.compensated.cache.entity.state.CachedEntityState;
import ac.boar.anticheat.util.math.Vec3;

// Placeholder until the entity issue lands.
public class PositionInterpolator implements Cloneable {
    private final CachedEntityState owner;

    public PositionInterpolator(CachedEntityState owner) { this.owner = owner; }
    public boolean isInterpolating() { return false; }
    public void tick() { }
    public void clear() { }
    public int getStep() { return 0; }
    public Vec3 getTargetPos() { return null; }
    public void refreshPositionAndAngles(Vec3 pos) { }
    @Override
    public PositionInterpolator clone() { return new PositionInterpolator(owner); }
}
