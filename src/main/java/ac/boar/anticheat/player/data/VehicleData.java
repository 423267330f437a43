/*
 * Holds one player's ride state: which entity is mounted, its vehicle category, tracked position
 * and box, the latest vehicle input copied in by updateFromInput, horse jump and stand flags, boat
 * paddles and a one-shot driver-switch tick. It also gates death exits in a fixed order.
 * markHorsePhysicsOutcome stores the simulated position for the tick, and acceptMatchedClaim then
 * checks the client's claimed position against it. freezeFollowerDeathClaim snapshots that claim
 * with seat and size geometry. guardedFollowerDeathPosition and guardedStationaryCamelExit return
 * the frozen values only while that geometry still matches. invalidateMatchedClaim drops every
 * snapshot and refuses new claims up to a given tick.
 */
package ac.boar.anticheat.player.data;

import ac.boar.anticheat.Boar;
import ac.boar.anticheat.check.impl.prediction.Prediction;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.compensated.cache.entity.state.CachedEntityState;
import ac.boar.anticheat.data.EntityDimensions;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.prediction.vehicle.FollowerHistory;
import ac.boar.anticheat.prediction.vehicle.VehicleTicker;
import ac.boar.anticheat.teleport.data.TeleportData;
import ac.boar.anticheat.util.MathUtil;
import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;

import java.util.Objects;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.InputInteractionModel;
import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;
import org.cloudburstmc.protocol.bedrock.packet.PlayerAuthInputPacket;

public class VehicleData {
    /**
     * Both ids must equal the cached entity's own ids before isMountedEntity accepts it as the
     * mount.
     */
    public long vehicleRuntimeId, vehicleUniqueId;
    public EntityCache mountedEntity;
    public HorseForcedMove horseForcedMove;
    public boolean horseForcedCompletionSeen;

    /**
     * A position stamped with the server tick and the input packet's frame, so a later step can
     * tell whether it belongs to the current input.
     */
    private record TickPosition(long tick, long frame, float x, float y, float z) {
    }

    public record HorseForcedMove(Vec3 position, float yaw, boolean onGround) {
    }

    /**
     * Only the plain horse identifier passes, even though donkeys, mules and the other horse kinds
     * also map to HORSE.
     */
    public boolean matchesForcedHorseEntity(EntityCache entity) {
        return this.type == VehicleType.HORSE && this.isMountedEntity(entity) && "minecraft:horse".equals(entity.getDefinition().identifier());
    }

    /**
     * With no mount recorded, any non-null entity matches; once a mount is set, only that same
     * mount matches.
     */
    public boolean matchesMountedEntity(EntityCache entity) {
        return entity != null && (this.mountedEntity == null || this.isMountedEntity(entity));
    }

    /**
     * Object identity plus both ids must agree. A cache object reused under other ids fails, and
     * so does a different object carrying the same ids.
     */
    public boolean isMountedEntity(EntityCache entity) {
        return entity != null
                && entity == this.mountedEntity
                && entity.getRuntimeId() == this.vehicleRuntimeId
                && entity.getUniqueId() == this.vehicleUniqueId;
    }

    /**
     * The mount must also be what the compensated world still returns for the runtime id, so a
     * despawned or replaced entity fails.
     */
    public boolean isLiveMount(BoarPlayer player, EntityCache entity) {
        return this.isMountedEntity(entity) && player.compensatedWorld.getEntity(this.vehicleRuntimeId) == entity;
    }

    /**
     * Null-safe on ride; the player must be the boat's first player passenger, not merely a rider.
     */
    public static boolean isFirstPassengerOfBoat(BoarPlayer player, VehicleData ride, EntityCache boat) {
        return ride != null
                && ride.type == VehicleType.BOAT
                && ride.isMountedEntity(boat)
                && boat.hasFirstPlayerPassenger(player.uniqueEntityId);
    }

    public VehicleType type = VehicleType.OTHER;

    public boolean driver;
    public BoatTakeoverTransition boatTakeover;

    public boolean pendingLeave;
    public long pendingLeaveNs;
    public boolean localExitDecided;
    public boolean inputClaimsClientPrediction;

    public boolean horseDeathInputSeen, horseDeathAuthorized, horseDeathDecided;
    public static final int FOLLOWER_DEATH_EXIT_INPUTS = 4;

    public boolean followerDeathAuthorized, followerDeathDecided;
    /**
     * Long.MIN_VALUE until some caller sets it; here it is only written into follower-death log
     * lines.
     */
    public long followerDeathDeadline = Long.MIN_VALUE;
    public Vec3 followerDeathPosition;
    public boolean followerDeathPositionChanged;
    /**
     * horsePhysicsOutcome is the simulated result, lastMatchedClaim is the client position that
     * passed comparison, and followerDeathClaim is that claim frozen for a death exit.
     */
    private TickPosition horsePhysicsOutcome, lastMatchedClaim, followerDeathClaim;
    private FollowerDeathGeometry followerDeathGeometry;
    private FrozenCamelExitPose frozenCamelExitPose;

    public record StationaryCamelExit(Vector3f actor, float yaw) {
    }

    /**
     * The seat, sizes and offsets are kept so the frozen pose can be thrown away once any of them
     * changes.
     */
    private record FrozenCamelExitPose(
            StationaryCamelExit pose,
            Vector3f seat,
            EntityDimensions actorDimensions,
            EntityDimensions playerDimensions,
            float actorOffset,
            float riderOffset
    ) {
    }

    private record FollowerDeathGeometry(
            Vector3f seat,
            EntityDimensions actorDimensions,
            EntityDimensions playerDimensions,
            float yOffset
    ) {
    }

    /**
     * Long.MIN_VALUE means no tick is blocked, since every real tick compares greater.
     */
    private long matchedClaimBlockedUntilTick = Long.MIN_VALUE;
    public long predictedVehicleUniqueId;
    public boolean vehicleRotationPresent;

    public boolean awaitingBoatFormatInput;
    public boolean riderCoordinates;
    public boolean invalidVehicleInput;
    public BoatActorState boatActorState;
    public BoatRenderPose firstControlRenderPose;
    private boolean driverSwitchTickAvailable;

    /**
     * Clears only the per-attempt results; the frozen death claim and camel pose survive until
     * invalidateMatchedClaim.
     */
    public void beginMatchedClaimAttempt() {
        this.horsePhysicsOutcome = null;
        this.lastMatchedClaim = null;
    }

    /**
     * The block only ever extends: Math.max keeps the later of the old and the new end, and every tick up to and
     * including throughTick is refused by the claim paths.
     */
    public void invalidateMatchedClaim(long throughTick) {
        this.beginMatchedClaimAttempt();
        this.followerDeathClaim = null;
        this.followerDeathGeometry = null;
        this.frozenCamelExitPose = null;
        // Example: already blocked through tick 50, then invalidateMatchedClaim(40) keeps 50, and
        // invalidateMatchedClaim(60) raises it to 60.
        this.matchedClaimBlockedUntilTick = Math.max(this.matchedClaimBlockedUntilTick, throughTick);
    }

    public void markHorsePhysicsOutcome(BoarPlayer player, EntityCache entity) {
        // Records nothing for a blocked tick, a mount that is no longer live, a ride not yet
        // ticked or awaiting restart, or non-finite simulation output, leaving any earlier outcome
        // in place.
        if (player.vehicleData != this
                || player.tick <= this.matchedClaimBlockedUntilTick
                || !this.isLiveMount(player, entity)
                || this.ticks <= 0
                || this.needsVehicleRestart
                || !MathUtil.finite(player.position)
                || !MathUtil.finite(player.velocity)) {
            return;
        }
        // The frame is player.simulationFrame, which matchedClaim later compares against the
        // packet's tick.
        this.horsePhysicsOutcome = new TickPosition(
                player.tick,
                player.simulationFrame,
                player.position.x,
                player.position.y,
                player.position.z
        );
    }

    public void acceptMatchedClaim(BoarPlayer player, PlayerAuthInputPacket packet, float rawOffset, boolean ordinaryAcceptance) {
        TickPosition outcome = this.horsePhysicsOutcome;
        // Overwritten on every call, so a failed comparison leaves null rather than an older
        // claim.
        this.lastMatchedClaim = this.matchedClaim(player, packet, rawOffset, ordinaryAcceptance, outcome);

        if (this.followerDeathAuthorized) {
            // Freezes right away without refreshing the camel pose, because firstAck is false
            // here.
            this.freezeFollowerDeathClaim(player, this.mountedEntity, false);
        }
    }

    private TickPosition matchedClaim(
            BoarPlayer player,
            PlayerAuthInputPacket packet,
            float rawOffset,
            boolean ordinaryAcceptance,
            TickPosition outcome
    ) {
        Prediction prediction = (Prediction) player.getCheckHolder().get(Prediction.class);
        TickPosition claim;
        // A claim needs an outcome from this exact tick and frame, enforcement active, the player
        // alive with no parked teleport, and the player as first passenger and driver of the live
        // mount. The client must also be flagged as predicting that same vehicle.
        if (!ordinaryAcceptance
                || outcome == null
                || outcome.tick != player.tick
                || outcome.frame != packet.getTick()
                || player.tick <= this.matchedClaimBlockedUntilTick
                || player.tick < 10
                || prediction == null
                || !prediction.shouldDoFail()
                || player.disableMitigations()
                || player.dead
                || this.parkedTeleport != null
                || this.needsVehicleRestart
                || !this.inputClaimsClientPrediction
                || !this.driver
                || this.predictedVehicleUniqueId != this.vehicleUniqueId
                || !VehicleTicker.clientSimulates(player, this)
                || !this.isLiveMount(player, this.mountedEntity)
                || !this.mountedEntity.hasFirstPlayerPassenger(player.uniqueEntityId)) {
            claim = null;
        } else if (!(rawOffset < player.getPosAcceptanceLimit())) {
            claim = null;
        } else if (!MathUtil.finite(packet.getPosition())
                || !MathUtil.finite(packet.getDelta())
                || !MathUtil.finite(packet.getRotation())
                || packet.getMotion() == null
                || !Float.isFinite(packet.getMotion().getX())
                || !Float.isFinite(packet.getMotion().getY())
                || packet.getVehicleRotation() == null
                || !Float.isFinite(packet.getVehicleRotation().getX())
                || !Float.isFinite(packet.getVehicleRotation().getY())) {
            claim = null;
        } else {
            // Distance between the server's simulated position and the claimed position; both this
            // and rawOffset must be under the acceptance limit.
            float physicalOffset = new Vec3(outcome.x, outcome.y, outcome.z).distanceTo(new Vec3(packet.getPosition()));
            if (!(physicalOffset < player.getPosAcceptanceLimit())) {
                claim = null;
            } else {
                // Stores the client's claimed coordinates, not the simulated ones, stamped with
                // this tick and the packet frame.
                claim = new TickPosition(
                        player.tick,
                        packet.getTick(),
                        packet.getPosition().getX(),
                        packet.getPosition().getY(),
                        packet.getPosition().getZ()
                );
            }
        }
        return claim;
    }

    public void freezeFollowerDeathClaim(BoarPlayer player, EntityCache entity, boolean firstAck) {
        if (firstAck) this.freezeStationaryCamelExit(player, entity);
        TickPosition claim = this.lastMatchedClaim;
        // Only a claim matched on this exact tick and simulation frame is kept.
        this.followerDeathClaim = claim != null && claim.tick == player.tick && claim.frame == player.simulationFrame ? claim : null;
        // Geometry is captured only alongside a kept claim, so the two are null together.
        this.followerDeathGeometry = this.followerDeathClaim == null ? null : new FollowerDeathGeometry(
                player.seatOffset,
                entity.getDimensions(),
                player.dimensions,
                entity.getYOffset()
        );
    }

    private void freezeStationaryCamelExit(BoarPlayer player, EntityCache entity) {
        // Cleared first, so a non-camel mount or a refused candidate leaves no stale pose behind.
        this.frozenCamelExitPose = null;
        if (!"minecraft:camel".equals(entity.getDefinition().identifier())) return;

        String reason = this.freezeStationaryCamelExitCandidate(player, entity);
        // The success branch reads the pose just set, since a null reason means the candidate
        // stored it.
        this.logFollowerDeath(player, reason == null
                ? "camel frozen exit pose=yes actor=" + this.frozenCamelExitPose.pose.actor + " yaw=" + this.frozenCamelExitPose.pose.yaw
                : "camel frozen exit pose=no reason=" + reason);
    }

    /**
     * Returns null on success or the first failing reason; the check order decides which reason
     * gets logged.
     */
    private String freezeStationaryCamelExitCandidate(BoarPlayer player, EntityCache entity) {
        if (player.tick <= this.matchedClaimBlockedUntilTick) {
            return "matched-claim-blocked";
        }

        if (this.needsVehicleRestart || this.ticks <= 0) {
            return "ride-restart-or-unstarted";
        }

        // A pose is frozen only while the server, not the client, simulates the ride.
        if (VehicleTicker.clientSimulates(player, this)) {
            return "client-controlled";
        }

        if (this.parkedTeleport != null) {
            return "parked-teleport";
        }

        if (player.dead
                || player.inLoadingScreen
                || player.pendingDimensionSwitches > 0) {
            return "player-state";
        }

        if (player.getTeleportUtil().isTeleporting()) {
            return "teleporting";
        }
        if (player.getTeleportUtil().hasPendingCorrection()) {
            return "pending-correction";
        }
        if (player.getTeleportUtil().isCorrectionCooldown()) {
            return "correction-cooldown";
        }

        CachedEntityState current = entity.getCurrent();
        FollowerHistory history = entity.getFollowerHistory();
        if (current == null) {
            return "missing-current";
        }
        if (history == null) {
            return "missing-history";
        }
        // The follower history must have been advanced on this very tick, or its view of the camel
        // is stale.
        if (!history.tickedAt(player.tick)) {
            return "stale-history";
        }

        Vec3 position = current.getPos();
        Vec3 previous = current.getPrevPos();
        Vec3 target = entity.getAcknowledgedPositionTarget();
        if (!MathUtil.finite(position)
                || !MathUtil.finite(previous)
                || !MathUtil.finite(target)
                || !MathUtil.finite(player.seatOffset)) {
            return "nonfinite-geometry";
        }
        // The camel must be at rest and sitting on its acknowledged target.
        if (position.x != previous.x || position.y != previous.y || position.z != previous.z) {
            return "tracked-moving";
        }
        if (position.x != target.x || position.y != target.y || position.z != target.z) {
            return "target-differs";
        }

        // The exit pose uses the actor height, which is the feet position plus the entity's own y
        // offset.
        float actorY = position.y + entity.getYOffset();
        float yaw = entity.getYaw();
        if (!history.admitsStationaryExitPose(position.x, actorY, position.z, yaw)) {
            return "no-admitted-stationary-history";
        }

        StationaryCamelExit pose = new StationaryCamelExit(Vector3f.from(position.x, actorY, position.z), yaw);
        this.frozenCamelExitPose = new FrozenCamelExitPose(
                pose,
                player.seatOffset,
                entity.getDimensions(),
                player.dimensions,
                entity.getYOffset(),
                player.getPlayerYOffset()
        );
        return null;
    }

    /**
     * Unlike the follower-death guard, this one discards the pose on any mismatch, so it stays
     * gone until frozen again. It also refuses while the player is dead, loading, switching
     * dimension, teleporting or under correction.
     */
    public StationaryCamelExit guardedStationaryCamelExit(BoarPlayer player, EntityCache entity) {
        FrozenCamelExitPose frozen = this.frozenCamelExitPose;
        if (frozen == null
                || this.needsVehicleRestart
                || !Objects.equals(frozen.seat, player.seatOffset)
                || !Objects.equals(frozen.actorDimensions, entity.getDimensions())
                || !Objects.equals(frozen.playerDimensions, player.dimensions)
                || frozen.actorOffset != entity.getYOffset()
                || frozen.riderOffset != player.getPlayerYOffset()
                || player.dead
                || player.inLoadingScreen
                || player.pendingDimensionSwitches > 0
                || player.getTeleportUtil().isTeleporting()
                || player.getTeleportUtil().hasPendingCorrection()
                || player.getTeleportUtil().isCorrectionCooldown()) {
            this.frozenCamelExitPose = null;
            return null;
        }

        return frozen.pose;
    }

    /**
     * A mismatch returns null but keeps the snapshot, so it can apply again once the geometry
     * matches; a new Vec3 is built on each call.
     */
    public Vec3 guardedFollowerDeathPosition(BoarPlayer player, EntityCache entity) {
        TickPosition claim = this.followerDeathClaim;
        FollowerDeathGeometry geometry = this.followerDeathGeometry;
        if (claim == null
                || geometry == null
                || this.needsVehicleRestart
                || !Objects.equals(geometry.seat, player.seatOffset)
                || !Objects.equals(geometry.actorDimensions, entity.getDimensions())
                || !Objects.equals(geometry.playerDimensions, player.dimensions)
                || geometry.yOffset != entity.getYOffset()) {
            return null;
        }

        return new Vec3(claim.x, claim.y, claim.z);
    }

    /**
     * Horse kinds are absent here; they go through isHorseDeathExitMount and the horse-death path
     * instead.
     */
    public boolean isFollowerDeathExitMount(BoarPlayer player, EntityCache entity) {
        if (!this.isLiveMount(player, entity)) return false;
        String identifier = entity.getDefinition().identifier();
        return "minecraft:pig".equals(identifier)
                || "minecraft:donkey".equals(identifier)
                || "minecraft:mule".equals(identifier)
                || "minecraft:camel".equals(identifier)
                || "minecraft:llama".equals(identifier)
                || "minecraft:strider".equals(identifier);
    }

    /**
     * Follower deaths end only on server-simulated rides that have ticked at least once, the
     * opposite of canEndHorseDeath, which needs client simulation.
     */
    public boolean canEndFollowerDeath(BoarPlayer player, EntityCache entity) {
        return this.isFollowerDeathExitMount(player, entity)
                && !VehicleTicker.clientSimulates(player, this)
                && this.ticks > 0;
    }

    public void declineFollowerDeath(BoarPlayer player, String reason) {
        this.followerDeathAuthorized = false;
        // Marked decided so the outcome is not reconsidered.
        this.followerDeathDecided = true;
        this.logFollowerDeath(player, "decline reason=" + reason);
    }

    public void logFollowerDeath(BoarPlayer player, String detail) {
        this.logDeath(player, "follower death", "deadline=" + this.followerDeathDeadline + " " + detail);
    }

    public void invalidateJumpInputUnlessLeaving(BoarPlayer player) {
        // Keeps the jump input while a leave is pending.
        if (!this.pendingLeave) player.horseJumpInput.invalidate();
    }

    public boolean isHorseDeathExitMount(BoarPlayer player, EntityCache entity) {
        return this.type == VehicleType.HORSE
                && this.isLiveMount(player, entity)
                && (
                "minecraft:horse".equals(entity.getDefinition().identifier())
                        || "minecraft:skeleton_horse".equals(entity.getDefinition().identifier())
                        || "minecraft:zombie_horse".equals(entity.getDefinition().identifier())
        );
    }

    /**
     * Needs a death input already seen and a client still claiming prediction, and allows one
     * decision only, because horseDeathDecided blocks repeats.
     */
    public boolean canEndHorseDeath(BoarPlayer player, EntityCache entity) {
        return this.isHorseDeathExitMount(player, entity)
                && VehicleTicker.clientSimulates(player, this)
                && entity.hasFirstPlayerPassenger(player.uniqueEntityId)
                && this.horseDeathInputSeen
                && this.inputClaimsClientPrediction
                && !this.horseDeathDecided;
    }

    public void logHorseDeath(BoarPlayer player, String detail) {
        this.logDeath(player, "horse death", detail);
    }

    /**
     * Every line goes to the movement trace; the debug channel gets a copy only when debug mode is
     * on.
     */
    private void logDeath(BoarPlayer player, String kind, String detail) {
        String line = kind + ": tick=" + player.tick
                + " runtime=" + this.vehicleRuntimeId
                + " unique=" + this.vehicleUniqueId
                + " " + detail;
        player.getMovementTrace().log(line);
        if (Boar.getConfig().debugMode()) {
            Boar.debug(player.getSession().name() + ": " + line, Boar.DebugMessage.INFO);
        }
    }

    /**
     * driverSwitchDecisionTick is the input tick last decided, and driverSwitchTick is that tick
     * when the switch was granted.
     */
    private long driverSwitchDecisionTick = Long.MIN_VALUE;
    private long driverSwitchTick = Long.MIN_VALUE;

    /**
     * Re-arming also forgets the previous decision, so the next input tick is evaluated afresh.
     */
    public void armDriverSwitchTick(boolean available) {
        this.driverSwitchTickAvailable = available;
        this.driverSwitchTick = Long.MIN_VALUE;
        this.driverSwitchDecisionTick = Long.MIN_VALUE;
    }

    public boolean useDriverSwitchTick(long inputTick) {
        // Repeat calls for one input tick return the first answer. Example:
        // armDriverSwitchTick(true), then useDriverSwitchTick(7) passing the checks returns true,
        // a second call with 7 returns true again, and useDriverSwitchTick(8) returns false.
        if (this.driverSwitchDecisionTick == inputTick) return this.driverSwitchTick == inputTick;
        this.driverSwitchDecisionTick = inputTick;
        this.driverSwitchTick = Long.MIN_VALUE;
        if (!this.driverSwitchTickAvailable) return false;
        // Availability is spent on the first new tick even when the checks below refuse it.
        this.driverSwitchTickAvailable = false;
        if (!this.driver
                || !this.awaitingBoatFormatInput
                || this.ticks != 0
                || this.inputClaimsClientPrediction) {
            return false;
        }

        this.driverSwitchTick = inputTick;
        return true;
    }

    public boolean isDriverSwitchRiderTick(long inputTick) {
        // Adds to useDriverSwitchTick's checks that the vehicle is a boat, the input used rider
        // coordinates, and a boat actor state exists.
        return this.driverSwitchTick == inputTick
                && this.type == VehicleType.BOAT
                && this.driver
                && this.awaitingBoatFormatInput
                && this.ticks == 0
                && !this.inputClaimsClientPrediction
                && this.riderCoordinates
                && this.boatActorState != null;
    }

    public record BoatRenderPose(Vec3 position, float yaw) {
    }

    public record BoatActorState(
            Vec3 position,
            Vec3 velocity,
            Box box,
            float pitch,
            float yaw,
            float angularVelocity,
            boolean onGround
    ) {
    }

    public Vector2f vehicleRotation = Vector2f.ZERO;
    public Vec3 position = Vec3.ZERO, prevPosition = Vec3.ZERO;
    public Box box;
    private EntityDimensions boxDimensions;
    public boolean onGround;

    public InputInteractionModel interactionModel = InputInteractionModel.TOUCH;
    public Vector2f motion = Vector2f.ZERO;
    // The previous jump state is kept so the press edge can be detected.
    public boolean up, paddleLeft, paddleRight, jumping, prevJumping;
    /**
     * A parked teleport blocks both matched claims and camel exit freezing.
     */
    public TeleportData parkedTeleport;
    public boolean heldTeleportHandled;
    public TeleportData preDriverSwitchTeleport;
    public long mountTick;
    public boolean horseJumping;
    public float horsePendingScale;
    public boolean horseJumpKnown;
    public enum HorseMountWindow { NONE, PENDING, RELEASED }

    public HorseMountWindow horseMountWindow = HorseMountWindow.NONE;

    public Vec3 horseMountStart;
    public boolean horseGroundFromTravel;
    public boolean pendingSlidingClear;
    public EntityCache lastKnownEntity;
    public boolean needsVehicleRestart, serverMotionActive, clientSimulatesRide;
    public Vec3 motionOverride;
    public int ticks, stillTicks;
    public float yaw, yawVelocity, pitch;

    /**
     * The pending flag is cleared whether or not the sliding state was actually cleared.
     */
    public void finishSlidingClear(boolean accepted) {
        if (accepted && this.pendingSlidingClear && this.mountedEntity != null) {
            this.mountedEntity.getHorseImmobility().clearSlidingAfterTravel();
        }

        this.pendingSlidingClear = false;
    }

    public void invalidateHorseStand() {
        // Null means unknown, as distinct from a known false.
        this.horseStanding = this.horseStandSliding = null;
    }

    public Boolean horseStanding;
    public Boolean horseStandSliding;
    public void invalidateHorseJump() {
        this.horseJumpKnown = false;
    }

    public void horseLanded() {
        // Landing resets the jump and marks the horse's jump state as known again.
        this.horsePendingScale = 0.0F;
        this.horseJumping = false;
        this.horseJumpKnown = true;
    }
    public void moveTo(Vec3 position) {
        this.prevPosition = this.position;
        this.position = position;
        // Counts consecutive moves to exactly the same coordinates. Example: moves to A, A, A give
        // 1 then 2 counting from the second, and any change resets to 0.
        if (position.x == this.prevPosition.x && position.y == this.prevPosition.y && position.z == this.prevPosition.z) this.stillTicks++;
        else this.stillTicks = 0;
    }
    public final Paddle firstPaddle = new Paddle(), secondPaddle = new Paddle();
    public int paddleTick;
    public Vec3 slowdown;

    public static final class Paddle {
        public int rowStart, lastRowStart;
        public float speed;
    }

    public void setActorBox(Box box, EntityDimensions dimensions) {
        this.box = box;
        this.boxDimensions = dimensions;
    }

    public Box boxAt(Vec3 position, EntityDimensions dimensions) {
        // The cached box is reused only when the dimensions are equal and its bottom-centre sits
        // exactly at position; otherwise it is rebuilt.
        if (this.box == null || !dimensions.equals(this.boxDimensions) || boxPosition(this.box).distanceTo(position) != 0.0F) {
            this.box = dimensions.getBoxAt(position.x, position.y, position.z);
            this.boxDimensions = dimensions;
        }
        return this.box;
    }

    public static Vec3 boxPosition(Box box) {
        // Centre on x and z but minimum on y. Example: a box from x 0 to 2 and y 5 to 6 gives x 1
        // and y 5.
        return new Vec3((box.minX + box.maxX) * 0.5F, box.minY, (box.minZ + box.maxZ) * 0.5F);
    }

    public void updateFromInput(PlayerAuthInputPacket packet) {
        this.inputClaimsClientPrediction = packet.getInputData().contains(PlayerAuthInputData.IN_CLIENT_PREDICTED_IN_VEHICLE);
        this.predictedVehicleUniqueId = packet.getPredictedVehicle();
        this.vehicleRotationPresent = packet.getVehicleRotation() != null;
        // When the packet has no vehicle rotation, the previous value is kept rather than reset.
        if (this.vehicleRotationPresent) this.vehicleRotation = packet.getVehicleRotation();
        if (packet.getInputInteractionModel() != null) this.interactionModel = packet.getInputInteractionModel();

        // Copied as sent, with no null check, unlike the rotation and interaction model.
        this.motion = packet.getMotion();
        this.up = packet.getInputData().contains(PlayerAuthInputData.UP);
        this.paddleLeft = packet.getInputData().contains(PlayerAuthInputData.PADDLE_LEFT);
        this.paddleRight = packet.getInputData().contains(PlayerAuthInputData.PADDLE_RIGHT);
        // Shifted before jumping is overwritten, so prevJumping holds the prior packet's state.
        this.prevJumping = this.jumping;
        this.jumping = packet.getInputData().contains(PlayerAuthInputData.JUMPING);
    }
}
