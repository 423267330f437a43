/*
 * Caches what the anticheat knows of one entity seen by a player: metadata and flags, attributes,
 * passengers, rotations, size, position targets, and a per-input-tick record for a boat the player
 * drives. Position updates enter through interpolate, which stores the acknowledged target and
 * then either teleports or lerps the CachedEntityState that init creates. For a driven boat,
 * prepareBoatControlTick snapshots the start of the tick. Then captureBoatControlStartPose, or
 * beginDriverSwitchTick followed by finishDriverSwitchTick, builds state stamped with player.tick.
 * The take methods hand that state out once, and only while the stamp still matches. init must run
 * before any method that reads current.
 */
package ac.boar.anticheat.compensated.cache.entity;

import ac.boar.anticheat.collision.DepenetrationState;
import ac.boar.anticheat.compensated.cache.entity.state.CachedEntityState;
import ac.boar.anticheat.data.EntityDimensions;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.HorseGround;
import ac.boar.anticheat.player.data.HorseImmobility;
import ac.boar.anticheat.player.data.HorseJumpEffect;
import ac.boar.anticheat.player.data.VehicleData;
import ac.boar.anticheat.player.data.VehicleType;
import ac.boar.anticheat.prediction.vehicle.FollowerHistory;
import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;
import ac.boar.anticheat.util.reach.PositionInterpolator;
import ac.boar.mappings.entity.EntityDefinition;
import ac.boar.mappings.entity.EntityType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.cloudburstmc.protocol.bedrock.data.AttributeData;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataMap;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;

/**
 * Lombok adds accessors for every field, but a method written here under the same name, such as
 * getVehicleType, getBoatBuoyancy, setMetadata or setDimensions, takes the place of the generated
 * one.
 */
@Getter
@Setter
@ToString
public final class EntityCache {
    private final BoarPlayer player;
    private final EntityType type;
    private final EntityDefinition definition;
    private final long runtimeId;
    private long uniqueId;
    private boolean removalSent;
    private final HorseJumpEffect horseJumpEffect = new HorseJumpEffect();
    private HorseImmobility horseImmobility = new HorseImmobility();
    /**
     * HorseGround receives this while field initializers run, which is before the constructor body
     * has assigned player, type, definition and runtimeId.
     */
    private final HorseGround horseGround = new HorseGround(this);
    private Vec3 acknowledgedMotion;
    private long acknowledgedMotionTick;
    private EntityDimensions dimensions;
    private final DepenetrationState depenetrationState = new DepenetrationState();
    /**
     * Starts at zero; init copies whatever value this holds by then into
     * acknowledgedPositionTarget.
     */
    private Vec3 serverPosition = Vec3.ZERO;
    private Vec3 acknowledgedPositionTarget = Vec3.ZERO;
    private Vec3 boatVelocity = Vec3.ZERO;
    private float boatAngularVelocity;
    private boolean inVehicle;
    private float pitch;
    private float yaw;
    private float headYaw;
    private EntityDataMap metadata = new EntityDataMap();
    /**
     * Left null until getBoatBuoyancy first needs it.
     */
    private BoatBuoyancy boatBuoyancy;

    /**
     * True only for a boat that the player's vehicle data reports as mounted and whose controlling
     * seat holds the player's own unique id.
     */
    public boolean isLocallySimulatedBoat() {
        VehicleData vehicle = player.vehicleData;
        return getVehicleType() == VehicleType.BOAT && vehicle != null && vehicle.isMountedEntity(this) && isControlledBy(player.uniqueEntityId);
    }

    /**
     * Single use: the stored step is cleared even when it is rejected, so a step stamped with an
     * earlier tick is dropped rather than returned.
     */
    public ControlledBoatStep takeControlledBoatStep() {
        ControlledBoatStep step = controlledBoatStep;
        controlledBoatStep = null;
        return step != null && step.inputTick() == player.tick ? step : null;
    }

    /**
     * Clears this tick's start pose and driver switch state, then snapshots position, box,
     * dimensions, velocity and actor pose before the entity ticks.
     */
    public void prepareBoatControlTick() {
        boatControlStartPose = null;
        driverSwitchState = null;
        boatControlStart = new BoatControlStart(player.tick, current.getPos().clone(),
                current.getBoundingBox(), dimensions, boatVelocity.clone(), actorPose(current.getPos()));
    }

    /**
     * Runs the tick work at most once per player tick. The snapshot is taken before tickCurrent so
     * that it and followerTickStart hold the pose from before movement.
     */
    private void ensureBoatControlTick() {
        if (boatControlStart == null || boatControlStart.inputTick() != player.tick) {
            prepareBoatControlTick();
            followerTickStart = boatControlStart.pose();
            tickCurrent();
        }
    }

    /**
     * The interpolator step count is read before current.tick(), so the rotation stepping sees the
     * count from before the tick.
     */
    public int tickCurrent() {
        int steps = current.getInterpolator().getStep();
        current.tick();
        tickFollowerExternalRotation(steps);
        return steps;
    }

    /**
     * Velocity is chosen in three cases: history that took a position step gives zero, history
     * without a step gives the start velocity, and no history or locally predicted history gives
     * the live boatVelocity. Clearing the step and start pose makes both take methods return null
     * for this tick.
     */
    public void beginDriverSwitchTick(final FollowerHistory history) {
        ensureBoatControlTick();
        boolean historySource = history != null && !history.isLocallyPredicted();
        switchBefore = historySource ? history.currentPose(actorHeadYaw, actorOnGround) : boatControlStart.pose();
        switchVelocity = historySource ? history.hasPositionStep() ? Vec3.ZERO.clone() : boatControlStart.velocity().clone() : boatVelocity.clone();
        controlledBoatStep = null;
        boatControlStartPose = null;
    }

    /**
     * Needs beginDriverSwitchTick to have run first, because switchBefore and switchVelocity are
     * only assigned there. With no history, the after pose comes from the current position.
     */
    public void finishDriverSwitchTick(final FollowerHistory history) {
        FollowerHistory.ActorPose after = history == null ? actorPose(current.getPos()) : history.currentPose(actorHeadYaw, actorOnGround);
        boatVelocity = switchVelocity.clone();
        driverSwitchState = new DriverSwitchState(player.tick, switchBefore, after, switchVelocity.clone());
    }

    /**
     * The history path moves the follower history one control step and rebuilds the boat pose from
     * it. The local path keeps the current position, box and velocity. Either way the result is
     * written into current and the actor angles, and stored as this tick's start pose.
     */
    public void captureBoatControlStartPose(final FollowerHistory history) {
        ensureBoatControlTick();
        VehicleData ride = player.vehicleData;
        if (ride != null && ride.boatTakeover != null) {
            ride.boatTakeover.markHistoryStart(player, this, history);
        }

        BoatControlStart start = boatControlStart;
        boolean historySource = history != null && !history.isLocallyPredicted();
        FollowerHistory.ActorPose before;
        FollowerHistory.ActorPose actor;
        Vec3 position;
        Vec3 velocity;
        Box box;
        if (historySource) {
            FollowerHistory.ControlAdvance advance = history.advanceForControl(actorHeadYaw, actorOnGround);
            before = advance.before();
            actor = advance.after();
            // Actor poses carry y plus getYOffset, as built by actorPose, so the offset is taken
            // back off here; with an offset of 0.5, an actor y of 64.5 gives a boat y of 64.0.
            position = new Vec3(actor.x(), actor.y() - getYOffset(), actor.z());
            velocity = advance.stepped() ? Vec3.ZERO.clone() : start.velocity().clone();
            // The start box is reused only when the position matches exactly and the size is
            // unchanged; otherwise a fresh box is built at the new position.
            box = samePosition(start.position(), position) && dimensions.equals(start.dimensions()) ? start.box() : dimensions.getBoxAt(position);
        } else {
            position = current.getPos().clone();
            actor = actorPose(position);
            before = start.pose();
            velocity = boatVelocity.clone();
            box = current.getBoundingBox();
        }

        current.setBoatControlPose(position, box);
        actorPitch = actor.pitch();
        actorYaw = actor.yaw();
        boatVelocity = velocity.clone();
        controlledBoatStep = null;
        boatControlStartPose = new BoatControlStartPose(player.tick, position, box, velocity,
                actor.pitch(), actor.yaw(), boatAngularVelocity, actor.onGround(), before);
    }

    /**
     * Rebases the history on the current pose at the player's input arrival time. Clearing the
     * interpolator and the pending angles stops any server lerp or rotation from carrying on under
     * local control.
     */
    public void resetToLocalControl(final FollowerHistory history) {
        if (history != null) {
            FollowerHistory.ActorPose actor = actorPose(current.getPos());
            history.resetForLocalControl(player.inputArrivalNs, player.getLatencyUtil().nowLowerBoundNs(),
                    player.tick, actor.x(), actor.y(), actor.z(), actor.pitch(), actor.yaw());
        }
        current.getInterpolator().clear();
        pendingServerAngles = null;
    }

    /**
     * Same single-use rule as takeControlledBoatStep: cleared on every call, and returned only for
     * the current tick.
     */
    public BoatControlStartPose takeBoatControlStartPose() {
        BoatControlStartPose seed = boatControlStartPose;
        boatControlStartPose = null;
        return seed != null && seed.inputTick() == player.tick ? seed : null;
    }

    /**
     * Exact float equality with no tolerance, so any difference in any axis counts as a new
     * position.
     */
    private static boolean samePosition(final Vec3 first, final Vec3 second) {
        return first.x == second.x && first.y == second.y && first.z == second.z;
    }

    /**
     * Uses the actor angle fields, not pitch and yaw from applyRotation, and lifts y by the
     * vehicle offset.
     */
    public FollowerHistory.ActorPose actorPose(final Vec3 position) {
        return new FollowerHistory.ActorPose(position.x, position.y + getYOffset(), position.z,
                actorPitch, actorYaw, actorHeadYaw, actorOnGround);
    }

    /**
     * Does nothing when no angles are pending or no steps remain. The pending angles are dropped
     * once the count before the tick is 1, the last interpolation step.
     */
    public void tickFollowerExternalRotation(final int stepsBeforeTick) {
        if (pendingServerAngles == null || stepsBeforeTick <= 0) {
            return;
        }
        actorPitch = FollowerHistory.stepAngle(actorPitch, pendingServerAngles.pitch(), stepsBeforeTick);
        actorYaw = FollowerHistory.stepAngle(actorYaw, pendingServerAngles.yaw(), stepsBeforeTick);
        if (stepsBeforeTick == 1) {
            pendingServerAngles = null;
        }
    }

    /**
     * Returns false for a rider already present. A player is put in front only when the first
     * passenger is not a player: [mob A] plus player P gives [P, A], but [player Q] plus P gives
     * [Q, P].
     */
    public boolean addPassenger(final long riderUniqueId, final boolean isPlayer) {
        for (Passenger passenger : passengers) {
            if (passenger.riderUniqueId() == riderUniqueId) {
                return false;
            }
        }

        Passenger passenger = new Passenger(riderUniqueId, isPlayer);
        if (isPlayer && !passengers.isEmpty() && !passengers.get(0).isPlayer()) {
            passengers.add(0, passenger);
        } else {
            passengers.add(passenger);
        }
        return true;
    }

    public void removePassenger(final long uniqueId) {
        passengers.removeIf(passenger -> passenger.riderUniqueId() == uniqueId);
    }

    /**
     * The seat index comes from metadata and defaults to 0 when absent. An index outside the list
     * gives false; seat 1 with a single passenger is false.
     */
    public boolean isControlledBy(final long uniqueId) {
        Byte seat = metadata.get(EntityDataTypes.CONTROLLING_RIDER_SEAT_INDEX);
        int index = seat == null ? 0 : seat;
        return index >= 0 && index < passengers.size() && passengers.get(index).riderUniqueId() == uniqueId;
    }

    /**
     * False both when no flags map is present and when the flag is missing from it.
     */
    public boolean hasFlag(final EntityFlag flag) {
        return metadata.getFlags() != null && Boolean.TRUE.equals(metadata.getFlags().get(flag));
    }

    public boolean isTamedAndSaddled() {
        return hasFlag(EntityFlag.TAMED) && hasFlag(EntityFlag.SADDLED);
    }

    public boolean hasFirstPlayerPassenger(final long uniqueId) {
        return !passengers.isEmpty() && passengers.get(0).isPlayer() && passengers.get(0).riderUniqueId() == uniqueId;
    }

    /**
     * Resolved from the definition identifier on first call, then reused.
     */
    public VehicleType getVehicleType() {
        if (vehicleType == null) {
            vehicleType = VehicleType.fromIdentifier(definition.identifier());
        }
        return vehicleType;
    }

    /**
     * Later entries for the same name overwrite earlier ones; attributes not in the list keep
     * their old values.
     */
    public void setAttributes(final List<AttributeData> attributes) {
        for (AttributeData data : attributes) {
            this.attributes.put(data.getName(), data.getValue());
        }
    }

    public float getAttribute(final String name, final float fallback) {
        return attributes.getOrDefault(name, fallback);
    }

    /**
     * Buoyancy is updated from the incoming map before it is merged into the stored metadata.
     */
    public void setMetadata(EntityDataMap metadata) {
        if (getVehicleType() == VehicleType.BOAT) {
            // Update boat buoyancy with new data
            this.getBoatBuoyancy().update(metadata);
        }

        EnumMap<EntityFlag, Boolean> previous = this.metadata.getFlags();
        EnumMap<EntityFlag, Boolean> update = metadata.getFlags();

        // Flags are merged explicitly below so that a flag absent from the update keeps its
        // previous value.
        this.metadata.putAll(metadata);

        if (update != null) {
            // Example: previous {TAMED=true} plus update {SADDLED=true} gives {TAMED=true,
            // SADDLED=true}.
            EnumMap<EntityFlag, Boolean> merged = new EnumMap<>(previous != null ? previous : update);
            merged.putAll(update);
            this.metadata.putFlags(merged);
        }

        boolean hasWidth = this.metadata.containsKey(EntityDataTypes.WIDTH);
        boolean hasHeight = this.metadata.containsKey(EntityDataTypes.HEIGHT);

        // Update entity dimensions
        float width = hasWidth ? this.metadata.get(EntityDataTypes.WIDTH) : this.definition.width();
        float height = hasHeight ? this.metadata.get(EntityDataTypes.HEIGHT) : this.definition.height();

        // A boat whose metadata lacks a size uses 1.6 by 0.575 instead of its definition values.
        if (getVehicleType() == VehicleType.BOAT) {
            if (!hasWidth) {
                width = 1.6f;
            }
            if (!hasHeight) {
                height = 0.575f;
            }
        }

        // Scale multiplies both sides: width 1.6 at scale 2 gives 3.2.
        float scale = this.metadata.containsKey(EntityDataTypes.SCALE) ? this.metadata.get(EntityDataTypes.SCALE) : 1f;

        this.setDimensions(EntityDimensions.fixed(width * scale, height * scale));
    }

    /**
     * The depenetration state is told only when a size already existed and width or height
     * changed; the first assignment does not notify it.
     */
    public void setDimensions(final EntityDimensions dimensions) {
        if (this.dimensions != null
                && (this.dimensions.width() != dimensions.width()
                || this.dimensions.height() != dimensions.height())) {
            depenetrationState.onSizeChanged();
        }
        this.dimensions = dimensions;
    }

    public BoatBuoyancy getBoatBuoyancy() {
        if (boatBuoyancy == null) {
            boatBuoyancy = new BoatBuoyancy();
        }
        return boatBuoyancy;
    }

    /**
     * Zero unless affectedByOffset is set; boats use VehicleType.BOAT_OFFSET instead of the
     * definition's offset.
     */
    public float getYOffset() {
        if (affectedByOffset) {
            return getVehicleType() == VehicleType.BOAT ? VehicleType.BOAT_OFFSET : definition.offset();
        }
        return 0;
    }

    /**
     * serverPosition should be set before this runs, since the acknowledged target is seeded from
     * it.
     */
    public void init() {
        this.current = new CachedEntityState(player, this);
        this.acknowledgedPositionTarget = serverPosition.clone();
    }

    /**
     * A null argument leaves that angle unchanged.
     */
    public void applyRotation(Float pitch, Float yaw, Float headYaw) {
        if (pitch != null) {
            this.pitch = pitch;
        }

        if (yaw != null) {
            this.yaw = yaw;
        }

        if (headYaw != null) {
            this.headYaw = headYaw;
        }
    }

    // Used for interpolation
    public void interpolate(Vec3 pos, boolean lerp) {
        interpolate(pos.x, pos.y, pos.z, lerp, true);
    }

    public Vec3 getAcknowledgedPositionTarget() {
        return acknowledgedPositionTarget.clone();
    }

    /**
     * Null axes keep their previous acknowledged value. With applyCurrent false, only the
     * acknowledged target changes. The applied position starts from the acknowledged target when
     * current is locally simulated, and otherwise from the interpolator's target or, when there is
     * none, the current position. For example, a target of (10, 64, 10) with only posY = 65 gives
     * (10, 65, 10). lerp false teleports; lerp true feeds the interpolator.
     */
    public void interpolate(Float posX, Float posY, Float posZ, boolean lerp, boolean applyCurrent) {
        Vec3 acknowledged = this.acknowledgedPositionTarget.clone();
        if (posX != null) {
            acknowledged.x = posX;
        }

        if (posY != null) {
            acknowledged.y = posY;
        }

        if (posZ != null) {
            acknowledged.z = posZ;
        }

        this.acknowledgedPositionTarget = acknowledged;

        if (!applyCurrent) {
            return;
        }

        PositionInterpolator interpolator = current.getInterpolator();
        Vec3 pos = current.isLocallySimulatedPose()
                ? acknowledged.clone()
                : (interpolator.getTargetPos() == null ? current.getPos() : interpolator.getTargetPos()).clone();
        if (posX != null) {
            pos.x = posX;
        }

        if (posY != null) {
            pos.y = posY;
        }

        if (posZ != null) {
            pos.z = posZ;
        }

        if (!lerp) {
            current.setTeleportPos(pos);
        } else if (interpolator != null) {
            interpolator.refreshPositionAndAngles(pos);
        }
    }

    private float wireX, wireY, wireZ;

    private float wirePitch, wireYaw, wireHeadYaw;

    private FollowerHistory followerHistory;

    /** {@code Long.MIN_VALUE} means never logged. */
    private long followerFallbackLogTick = Long.MIN_VALUE;

    /**
     * Actor angles are kept apart from pitch and yaw; they feed actorPose and are moved by
     * tickFollowerExternalRotation and captureBoatControlStartPose.
     */
    private float actorPitch;
    private float actorYaw;
    private float actorHeadYaw;
    private boolean actorOnGround;
    /**
     * Consumed step by step in tickFollowerExternalRotation and cleared by resetToLocalControl.
     */
    private ServerAngles pendingServerAngles;
    /**
     * Assigned in ensureBoatControlTick from the start-of-tick pose.
     */
    private FollowerHistory.ActorPose followerTickStart;
    /**
     * These tick-stamped fields count only while their inputTick equals player.tick.
     */
    private ControlledBoatStep controlledBoatStep;
    private BoatControlStart boatControlStart;
    private BoatControlStartPose boatControlStartPose;
    private DriverSwitchState driverSwitchState;
    private FollowerHistory.ActorPose switchBefore;
    private Vec3 switchVelocity;
    private VehicleType vehicleType;

    public record ControlledBoatStep(long inputTick, Vec3 position, Box box,
                                     float pitch, float yaw) {
    }

    /** Server-authored rotation absorbed into raw actor state over the entity tick. */
    public record ServerAngles(float pitch, float yaw, float headYaw) {
    }

    /** Boat state captured at the start of the current input tick. */
    private record BoatControlStart(long inputTick, Vec3 position, Box box, EntityDimensions dimensions,
                                    Vec3 velocity, FollowerHistory.ActorPose pose) {
    }

    /** Actor poses before and after a driver switch, with the boat velocity. */
    public record DriverSwitchState(long inputTick, FollowerHistory.ActorPose before,
                                    FollowerHistory.ActorPose after, Vec3 velocity) {
    }

    /**
     * Built by captureBoatControlStartPose and handed out once by takeBoatControlStartPose.
     */
    public record BoatControlStartPose(long inputTick, Vec3 position, Box box, Vec3 velocity,
                                       float pitch, float yaw, float angularVelocity,
                                       boolean onGround, FollowerHistory.ActorPose before) {
    }

    // Passengers
    private final List<Passenger> passengers = new ArrayList<>();

    // Attributes
    private final Map<String, Float> attributes = new HashMap<>();

    /**
     * Null until init runs.
     */
    private CachedEntityState current;

    /**
     * Read by getYOffset to decide whether any vertical offset applies.
     */
    public boolean affectedByOffset;

    /**
     * Neither current nor dimensions is set here; init, and setMetadata or setDimensions, must run
     * before they are used.
     */
    public EntityCache(final BoarPlayer player, final EntityType type, final EntityDefinition definition, final long runtimeId) {
        this.player = player;
        this.type = type;
        this.definition = definition;
        this.runtimeId = runtimeId;
    }

    public record Passenger(long riderUniqueId, boolean isPlayer) {
    }
}
