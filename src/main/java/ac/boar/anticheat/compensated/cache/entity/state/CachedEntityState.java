/*
 * Holds an entity's tracked position: the current and previous points, a position interpolator and
 * an optional box simulated locally for boat control. tick copies pos into prevPos and then
 * advances the interpolator. Bounding boxes come from the entity's dimensions at a position,
 * unless a simulated box is stored and the dimensions still equal those captured with it. Any real
 * change of position drops the simulated box, and a teleport also makes prevPos equal to pos.
 */
package ac.boar.anticheat.compensated.cache.entity.state;

import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.data.EntityDimensions;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.VehicleType;
import ac.boar.anticheat.util.MathUtil;
import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;
import ac.boar.anticheat.util.reach.PositionInterpolator;

import lombok.Getter;
import lombok.Setter;

@Getter
public final class CachedEntityState {
    private final BoarPlayer player;
    private final EntityCache entity;

    @Setter
    private Vec3 prevPos = Vec3.ZERO;
    private Vec3 pos = Vec3.ZERO;

    @Setter
    private PositionInterpolator interpolator;

    @Setter
    private Box simulatedBox;
    @Setter
    private EntityDimensions simulatedDimensions;
    @Setter
    private boolean locallySimulatedPose;

    public CachedEntityState(BoarPlayer player, EntityCache entity) {
        this.player = player;
        this.entity = entity;

        this.interpolator = new PositionInterpolator(this);
    }

    public void tick() {
        // The snapshot is taken before the interpolator ticks, so prevPos holds the last tick's
        // position for partial-tick boxes.
        this.prevPos = this.pos.clone();

        if (this.interpolator != null) {
            // A boat's velocity is zeroed on every tick while it is interpolating.
            if (this.entity.getVehicleType() == VehicleType.BOAT && this.interpolator.isInterpolating()) {
                this.entity.setBoatVelocity(Vec3.ZERO.clone());
            }

            this.interpolator.tick();
        }
    }

    public boolean isInterpolating() {
        return this.getInterpolator() != null && this.getInterpolator().isInterpolating();
    }

    public Box getBoundingBox() {
        return this.calculateBoundingBox();
    }

    public Box getBoundingBox(float partialTick) {
        // A partial tick within 0.001 of 1 uses the current position and may return the cached
        // simulated box. Any other value builds a fresh box at a point between prevPos and pos and
        // ignores the simulated box.
        if (Math.abs(1 - partialTick) <= 0.001) {
            return this.calculateBoundingBox();
        }

        float x = MathUtil.lerp(partialTick, prevPos.x, pos.x);
        float y = MathUtil.lerp(partialTick, prevPos.y, pos.y);
        float z = MathUtil.lerp(partialTick, prevPos.z, pos.z);

        return this.calculateBoundingBox(new Vec3(x, y, z));
    }

    public Box calculateBoundingBox() {
        if (this.simulatedBox != null) {
            // The simulated box stays valid only while the dimensions equal those captured with
            // it. On a change both are cleared and the box is rebuilt at pos.
            if (this.entity.getDimensions().equals(this.simulatedDimensions)) {
                return this.simulatedBox;
            }

            this.simulatedBox = null;
            this.simulatedDimensions = null;
        }

        return this.entity.getDimensions().getBoxAt(this.pos);
    }

    public Box calculateBoundingBox(Vec3 position) {
        return this.entity.getDimensions().getBoxAt(position);
    }

    public void setTeleportPos(Vec3 pos) {
        this.pos = pos;
        // Previous and current positions are set alike, so a box built at a partial tick right
        // after a teleport shows no movement.
        this.prevPos = pos;
        this.simulatedBox = null;
        this.simulatedDimensions = null;
        this.locallySimulatedPose = false;
    }

    public void setPos(Vec3 pos) {
        // Only a real change of coordinates drops the simulated pose; setting the same coordinates
        // keeps it.
        if (this.pos.x != pos.x || this.pos.y != pos.y || this.pos.z != pos.z) {
            this.simulatedBox = null;
            this.simulatedDimensions = null;
            this.locallySimulatedPose = false;
        }

        this.pos = pos;
    }

    public void setBoatControlPose(final Vec3 position, final Box box) {
        // setPos runs first because it may clear the simulated fields, which are then set afresh.
        this.setPos(position.clone());
        this.simulatedBox = box;
        this.simulatedDimensions = this.entity.getDimensions();
        this.locallySimulatedPose = true;
    }

    public void setSimulatedBoatState(Vec3 previous, Vec3 position, Box box) {
        // A null box, or any non-finite position or box coordinate, is rejected and leaves the
        // state unchanged.
        if (box == null
            || !MathUtil.finite(previous)
            || !MathUtil.finite(position)
            || !Float.isFinite(box.minX)
            || !Float.isFinite(box.minY)
            || !Float.isFinite(box.minZ)
            || !Float.isFinite(box.maxX)
            || !Float.isFinite(box.maxY)
            || !Float.isFinite(box.maxZ)) {
            return;
        }

        this.prevPos = previous.clone();
        this.pos = position.clone();
        this.simulatedBox = box;
        this.simulatedDimensions = this.entity.getDimensions();
        this.locallySimulatedPose = true;
        this.interpolator.clear();
    }

    @Override
    public CachedEntityState clone() {
        // The constructor builds a new interpolator for the copy, which is then replaced by a
        // clone of this one. The box and dimensions are shared by reference, not copied, and they
        // are set after setPos so its clearing has no effect.
        final CachedEntityState state = new CachedEntityState(this.player, this.entity);
        state.setPos(this.pos.clone());
        state.setPrevPos(this.prevPos.clone());
        state.setInterpolator(this.interpolator == null ? null : this.interpolator.clone());
        state.simulatedBox = this.simulatedBox;
        state.simulatedDimensions = this.simulatedDimensions;
        state.locallySimulatedPose = this.locallySimulatedPose;
        return state;
    }
}
