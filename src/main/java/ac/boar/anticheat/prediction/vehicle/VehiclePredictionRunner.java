/*
 * Runs one tick of vehicle movement prediction for a player. It checks boat input, refreshes the
 * cached mounted entity, lets a VehicleTicker advance position and velocity, then records the
 * result in VehicleData. For a driven boat in boat format, two poses are kept: the predicted boat
 * pose is saved in boatActorState and restored at the start of the next tick, while the player's
 * position is replaced by the projected rider seat. On a driver-switch tick the ticker is skipped
 * and the pose comes from the entity's driver switch state. Invalid boat input clears the controls
 * and ends in a teleport correction.
 */
package ac.boar.anticheat.prediction.vehicle;

import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.compensated.cache.entity.state.CachedEntityState;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.VehicleData;
import ac.boar.anticheat.player.data.VehicleType;
import ac.boar.anticheat.prediction.vehicle.impl.HorseTicker;
import ac.boar.anticheat.util.MathUtil;
import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;

import lombok.RequiredArgsConstructor;

import org.cloudburstmc.math.vector.Vector2f;

@RequiredArgsConstructor
public class VehiclePredictionRunner {
    private final BoarPlayer player;

    public void run() {
        VehicleData vehicleData = this.player.vehicleData;
        vehicleData.pendingSlidingClear = false;

        // All three conditions must hold; this flag gates the actor restore, the driver-switch
        // path, the rider projection and the correction below.
        boolean boatFormat = vehicleData.awaitingBoatFormatInput
                && vehicleData.driver
                && vehicleData.type == VehicleType.BOAT;
        // If the last tick left the player at the projected rider seat, the boat pose is put back
        // first, so the ticker starts from the boat and not from the seat.
        if (boatFormat && vehicleData.riderCoordinates && vehicleData.boatActorState != null) this.restoreActor(vehicleData.boatActorState);

        // Outside boat format the input always counts as valid.
        boolean validInput = !boatFormat || !this.hasInvalidBoatInput(vehicleData);
        vehicleData.invalidVehicleInput = !validInput;
        // The controls are cleared so the ticker runs without client steering; the correction is
        // sent only after the tick, inside the boat-format block.
        if (!validInput) {
            vehicleData.motion = Vector2f.ZERO;
            vehicleData.paddleRight = false;
            vehicleData.paddleLeft = false;
            vehicleData.up = false;
            this.player.getMovementTrace().log("boat: invalid predicted vehicle identity or payload, kept server actor prediction");
        }

        EntityCache mounted = this.player.compensatedWorld.getEntity(vehicleData.vehicleRuntimeId);
        // A boat entry that doesn't match the mounted entity is discarded, so the restart and
        // acknowledged-motion steps are skipped for it.
        if (vehicleData.type == VehicleType.BOAT && !vehicleData.matchesMountedEntity(mounted)) mounted = null;

        if (mounted != null) {
            vehicleData.lastKnownEntity = mounted;
            // needsVehicleRestart is set by VehicleTicker.holdWithoutVehicle; once the entity is
            // found again, counters, box, horse state and the saved boat pose start over.
            if (vehicleData.needsVehicleRestart) {
                vehicleData.needsVehicleRestart = false;
                vehicleData.ticks = 0;
                vehicleData.stillTicks = 0;
                vehicleData.box = null;
                vehicleData.yawVelocity = 0F;
                vehicleData.onGround = false;
                vehicleData.horseJumping = false;
                vehicleData.horseGroundFromTravel = false;
                vehicleData.invalidateHorseJump();
                vehicleData.invalidateHorseStand();
                mounted.getHorseGround().markUnknown();
                vehicleData.serverMotionActive = false;
                vehicleData.boatActorState = null;
            }

            Vec3 acked = mounted.getAcknowledgedMotion();
            // The acknowledged motion is cleared even when it is not applied, so a value can be
            // consumed at most once.
            mounted.setAcknowledgedMotion(null);
            // It is accepted only if it was acknowledged this tick or the one before: acknowledged
            // at tick 100, it is used at tick 101 but dropped at tick 102. The client must also
            // simulate the ride, and every component must be finite.
            if (acked != null && this.player.tick - mounted.getAcknowledgedMotionTick() <= 1 && VehicleTicker.clientSimulates(this.player, vehicleData) && MathUtil.finite(acked)) {
                vehicleData.motionOverride = acked.clone();
                vehicleData.serverMotionActive = true;
                this.player.velocity = acked.clone();
            }
        }

        // When no matching entity was found this tick, the last known entity is reused, but only
        // if it still matches the mount.
        EntityCache retained = mounted != null ? mounted :
                vehicleData.matchesMountedEntity(vehicleData.lastKnownEntity) ? vehicleData.lastKnownEntity : null;
        // A driver-switch tick returns early, so the ticker is not run and ticks is not
        // incremented.
        if (boatFormat && vehicleData.useDriverSwitchTick(this.player.tick) && retained != null && retained.getCurrent() != null) {
            this.runDriverSwitchTick(retained);
            return;
        }

        // The boat's start position and yaw are captured before the ticker moves them, and only
        // when a saved boat pose exists.
        Vec3 boatRiderStart = boatFormat && vehicleData.boatActorState != null ? this.player.position.clone() : null;
        float boatRiderYaw = vehicleData.yaw;

        VehicleTicker ticker = VehicleTicker.forVehicle(this.player, vehicleData);
        if (vehicleData.type == VehicleType.HORSE && !(ticker instanceof HorseTicker)) {
            VehicleTicker.stopHorseTravel(this.player, vehicleData, "without horse travel", mounted);
        }

        this.player.getMovementTrace().log("vehicle: type=" + vehicleData.type
                + " ticker=" + ticker.name()
                + " inputClaimsClientPrediction=" + vehicleData.inputClaimsClientPrediction
                + " pendingLeave=" + vehicleData.pendingLeave
                + " vehicleRotation=" + vehicleData.vehicleRotation
                + " motion=" + vehicleData.motion
                + " paddle=(" + vehicleData.paddleLeft + "," + vehicleData.paddleRight + ")"
                + " jumping=" + vehicleData.jumping);

        // Cleared so that rider projection uses only a render pose recorded during this tick's
        // ticker run.
        vehicleData.firstControlRenderPose = null;
        try {
            ticker.tick();
        } finally {
            vehicleData.motionOverride = null;
        }

        vehicleData.clientSimulatesRide = VehicleTicker.clientSimulates(this.player, vehicleData);
        vehicleData.moveTo(this.player.position.clone());
        vehicleData.ticks++;

        if (vehicleData.type == VehicleType.BOAT && vehicleData.driver && mounted != null) {
            mounted.setBoatVelocity(this.player.velocity.clone());
        }

        if (boatFormat) {
            // The snapshot is taken before projectRider overwrites the player's position and
            // velocity with the seat pose.
            vehicleData.boatActorState = new VehicleData.BoatActorState(
                    this.player.position.clone(),
                    this.player.velocity.clone(),
                    vehicleData.box,
                    vehicleData.pitch,
                    vehicleData.yaw,
                    vehicleData.yawVelocity,
                    vehicleData.onGround
            );
            // Rider coordinates are used only when the input does not claim client prediction.
            vehicleData.riderCoordinates = !vehicleData.inputClaimsClientPrediction;
            if (vehicleData.riderCoordinates) {
                VehicleData.BoatRenderPose render = vehicleData.firstControlRenderPose;
                if (render != null) {
                    this.projectRider(render.position(), render.yaw());
                } else {
                    // Without a render pose, the seat is placed from the boat's pose at the start
                    // of the tick. If no pose was saved, the current position and yaw are used.
                    this.projectRider(boatRiderStart != null ? boatRiderStart : this.player.position,
                            boatRiderStart != null ? boatRiderYaw : vehicleData.yaw);
                }
            }
            if (!validInput) {
                this.player.getTeleportUtil().correct();
            }
        }
        this.player.getMovementTrace().log("vehicle prediction done: predictedPos=" + this.player.position
                + " clientPos=" + this.player.unvalidatedPosition
                + " predictedVel=" + this.player.velocity
                + " clientVel=" + this.player.unvalidatedTickEnd);
    }

    /**
     * Any non-finite position, tick end or motion value fails the check. When the input claims
     * client prediction, the predicted vehicle id must also equal the mounted one, and the vehicle
     * rotation must be present and finite.
     */
    private boolean hasInvalidBoatInput(final VehicleData vehicleData) {
        boolean finitePayload = MathUtil.finite(this.player.unvalidatedPosition)
                && MathUtil.finite(this.player.unvalidatedTickEnd)
                && Float.isFinite(vehicleData.motion.getX())
                && Float.isFinite(vehicleData.motion.getY());
        if (!finitePayload) return true;
        if (!vehicleData.inputClaimsClientPrediction) return false;

        boolean activeRotation = vehicleData.predictedVehicleUniqueId == vehicleData.vehicleUniqueId;
        return !activeRotation
                || !vehicleData.vehicleRotationPresent
                || !Float.isFinite(vehicleData.vehicleRotation.getX())
                || !Float.isFinite(vehicleData.vehicleRotation.getY());
    }

    /**
     * Fills in the boat pose for a tick on which the driver switched, using the entity's recorded
     * before and after poses instead of running a ticker.
     */
    private void runDriverSwitchTick(final EntityCache retained) {
        VehicleData vehicleData = this.player.vehicleData;
        EntityCache.DriverSwitchState state = retained.getDriverSwitchState();
        // The state is reused only if it was built for this input tick; otherwise the driver
        // switch is ticked to build it.
        if (state == null || state.inputTick() != this.player.tick) {
            this.player.tickDriverSwitch(retained);
            state = retained.getDriverSwitchState();
        }

        FollowerHistory.ActorPose after = state.after();
        // Pose y values sit at the entity's offset height, so the offset is subtracted to get the
        // entity position.
        Vec3 actor = new Vec3(after.x(), after.y() - retained.getYOffset(), after.z());
        CachedEntityState cacheState = retained.getCurrent();
        // If the actor is exactly at the cached position, the cached box is reused; otherwise a
        // new box is built from the entity dimensions.
        Box actorBox = cacheState.getPos().distanceTo(actor) == 0.0F
                ? cacheState.getBoundingBox()
                : retained.getDimensions().getBoxAt(actor);
        vehicleData.setActorBox(actorBox, retained.getDimensions());
        vehicleData.pitch = after.pitch();
        vehicleData.yaw = after.yaw();
        vehicleData.yawVelocity = retained.getBoatAngularVelocity();
        vehicleData.onGround = after.onGround();
        vehicleData.moveTo(actor.clone());
        vehicleData.boatActorState = new VehicleData.BoatActorState(
                actor,
                state.velocity().clone(),
                actorBox,
                after.pitch(),
                after.yaw(),
                vehicleData.yawVelocity,
                after.onGround()
        );
        vehicleData.riderCoordinates = true;
        vehicleData.clientSimulatesRide = VehicleTicker.clientSimulates(this.player, vehicleData);
        vehicleData.motionOverride = null;

        FollowerHistory.ActorPose before = state.before();
        // The saved boat pose uses the after pose, but the rider seat is projected from the before
        // pose.
        this.projectRider(new Vec3(before.x(), before.y() - retained.getYOffset(), before.z()), before.yaw());
        this.player.getMovementTrace().log("boat: driver switch remote tick, controlledTicks=" + vehicleData.ticks
                + " actor=" + actor + " keptVelocity=" + state.velocity());
        // invalidVehicleInput was set earlier in run on this same tick.
        if (vehicleData.invalidVehicleInput) this.player.getTeleportUtil().correct();
    }

    /**
     * Copies a saved boat pose back onto the player and vehicle data; it mirrors the snapshot
     * taken in run.
     */
    private void restoreActor(final VehicleData.BoatActorState state) {
        this.player.setPos(state.position().clone());
        this.player.velocity = state.velocity().clone();
        VehicleData vehicleData = this.player.vehicleData;
        vehicleData.box = state.box();
        vehicleData.pitch = state.pitch();
        vehicleData.yaw = state.yaw();
        vehicleData.yawVelocity = state.angularVelocity();
        vehicleData.onGround = state.onGround();
    }

    /**
     * Lifts pos by BOAT_OFFSET and places the seat with the yaw and the player's seat offset. It
     * then lowers the result by the player's Y offset and zeroes velocity. The log reads
     * boatActorState, so both callers set it first.
     */
    private void projectRider(final Vec3 pos, final float yaw) {
        Vec3 vehiclePos = new Vec3(pos.x, pos.y + VehicleType.BOAT_OFFSET, pos.z);
        Vec3 rider = MathUtil.seatPosition(vehiclePos, yaw, this.player.seatOffset);
        this.player.setPos(rider.down(this.player.getYOffset()));
        this.player.velocity = Vec3.ZERO.clone();
        this.player.getMovementTrace().log("boat: rider-format validation seat=" + this.player.position
                + ", retained actor=" + this.player.vehicleData.boatActorState.position());
    }
}
