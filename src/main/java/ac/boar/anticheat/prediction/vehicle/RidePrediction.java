package ac.boar.anticheat.prediction.vehicle;

import ac.boar.anticheat.check.impl.prediction.Prediction;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.VehicleData;
import ac.boar.anticheat.player.data.VehicleType;
import ac.boar.anticheat.prediction.PredictionRunner;
import ac.boar.anticheat.util.MathUtil;
import ac.boar.anticheat.util.math.Vec3;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.packet.InteractPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerAuthInputPacket;

/**
 * The riding side of one input: leave requests, then prediction and its check.
 */
public final class RidePrediction {
    private RidePrediction() {
    }

    /**
     * The client asked to leave its vehicle and dismounts locally: the jump charge is a known
     * zero and the horse's control ends until the server answers.
     */
    public static void leaveRequest(BoarPlayer player, InteractPacket packet) {
        VehicleData ride = player.vehicleData;
        if (ride == null || packet.getAction() != InteractPacket.Action.LEAVE_VEHICLE) return;
        ride.pendingLeave = true;
        ride.pendingLeaveNs = System.nanoTime();
        player.horseJumpInput.localDismount();
        EntityCache mount = player.compensatedWorld.getEntity(ride.vehicleRuntimeId);
        if (ride.matchesMountedEntity(mount)) mount.getHorseGround().localLeave();
    }

    /**
     * Predicts the ride for this input and checks the claim: the vehicle's position when the
     * client predicts it, else the player's seat. Returns whether the input was accepted.
     */
    public static boolean predict(BoarPlayer player, PlayerAuthInputPacket packet) {
        VehicleData ride = player.vehicleData;
        Prediction prediction = (Prediction) player.getCheckHolder().get(Prediction.class);
        ride.beginMatchedClaimAttempt();
        new PredictionRunner(player).run();

        if (ride.followerDeathAuthorized && player.tick > ride.followerDeathDeadline) {
            ride.declineFollowerDeath(player, "deadline");
        }
        // A driver-switch tick is validated in rider coordinates, so it never counts as a
        // matched vehicle claim.
        boolean riderTick = ride.isDriverSwitchRiderTick(player.tick);
        if (riderTick) player.getMovementTrace().log("path: driver switch, rider coordinates");

        float rawOffset = player.position.distanceTo(player.unvalidatedPosition);
        if (!(rawOffset < player.getPosAcceptanceLimit())) {
            Vec3 alternative = ride.followerDeathAuthorized ? followerDeathExit(player, ride) : null;
            if (alternative == null && showsMount(player, ride)) alternative = player.unvalidatedPosition.clone();
            if (alternative != null) player.setPos(alternative);
        }
        boolean accepted = prediction.check(0);

        ride.acceptMatchedClaim(player, packet, rawOffset, accepted && !riderTick);
        ride.finishSlidingClear(accepted);
        // The horse-death decision needs a client-predicted input on the horse first.
        if (ride.type == VehicleType.HORSE && ride.inputClaimsClientPrediction) ride.horseDeathInputSeen = true;
        return accepted;
    }

    /**
     * Where a player leaving a dead follower mount may be: the claim frozen at the death, else
     * the seat of the camel's frozen resting pose; null when neither holds.
     */
    private static Vec3 followerDeathExit(BoarPlayer player, VehicleData ride) {
        EntityCache mount = ride.mountedEntity;
        if (mount == null) return null;
        Vec3 frozen = ride.guardedFollowerDeathPosition(player, mount);
        if (frozen != null) return frozen;
        VehicleData.StationaryCamelExit camel = ride.guardedStationaryCamelExit(player, mount);
        return camel == null ? null
                : MathUtil.seatPosition(new Vec3(camel.actor()), camel.yaw(), player.seatOffset).down(player.getYOffset());
    }

    /**
     * A server-driven rider sits where its client shows the mount. The claim passes when the mount
     * position it implies lies in the follower envelope's rendered or shown positions of this
     * tick.
     */
    private static boolean showsMount(BoarPlayer player, VehicleData ride) {
        if (!VehicleTicker.serverDriven(player, ride)) return false;
        EntityCache mount = player.compensatedWorld.getEntity(ride.vehicleRuntimeId);
        FollowerHistory history = ride.matchesMountedEntity(mount) ? mount.getFollowerHistory() : null;
        if (history == null || !history.tickedAt(player.tick) || history.envelope().assumedNow()) return false;

        // Actor space: the claimed eyes less the seat offset turned by the mount's yaw.
        Vector3f shift = MathUtil.seatShift(ride.yaw, player.seatOffset);
        Vec3 claim = player.unvalidatedPosition;
        float x = claim.x - shift.getX();
        float y = claim.y + player.getYOffset() - shift.getY();
        float z = claim.z - shift.getZ();
        float slack = PositionSet.slack(x, y, z);
        FollowerEnvelope envelope = history.envelope();
        return Math.min(envelope.renderSet().excess(x, y, z, slack), envelope.shownSet().excess(x, y, z, slack)) <= 0.0F;
    }
}
