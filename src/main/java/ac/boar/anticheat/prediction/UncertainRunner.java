package ac.boar.anticheat.prediction;

import ac.boar.anticheat.Boar;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.compensated.world.CompensatedWorldImpl;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.BoatTakeoverTransition;
import ac.boar.anticheat.player.data.VehicleData;
import ac.boar.anticheat.prediction.engine.data.VectorType;
import ac.boar.anticheat.prediction.vehicle.FollowerHistory;
import ac.boar.anticheat.prediction.vehicle.PositionSet;
import ac.boar.anticheat.util.MathUtil;
import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.cloudburstmc.math.GenericMath;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;

@RequiredArgsConstructor
public class UncertainRunner {
    private final BoarPlayer player;

    /**
     * Four ulps of 180, the largest wrapped yaw magnitude, absorb rounding in yaw differences.
     */
    private static final float TAKEOVER_YAW_SLACK = 4.0F * Math.ulp(180.0F);
    private static final float MAX_SETTLE_SINK = 0.1F;

    /**
     * Consumes the armed boat takeover transition and returns the starting state for a replay, or null
     * when there is no usable transition or any decline reason applies.
     */
    public BoatTakeoverStart boatTakeoverStart(EntityCache vehicle) {
        // Expects vehicleData to be non-null. tryUse runs before the decline checks, and a decline
        // below does not undo it.
        var vehicleData = player.vehicleData;
        if (vehicleData.boatTakeover == null || !vehicleData.boatTakeover.tryUse(player)) {
            return null;
        }
        var transition = vehicleData.boatTakeover;
        String decline = boatTakeoverStartDecline(vehicleData, transition, vehicle);
        if (decline != null) {
            takeoverLog("declined-start reason=" + decline
                    + " inputCount=" + player.acceptedInputCount
                    + " lastAcceptedBoatTakeoverInput=" + player.lastAcceptedBoatTakeoverInput
                    + " motionOverride=" + vehicleData.motionOverride
                    + " serverMotionActive=" + vehicleData.serverMotionActive
                    + " motionAckTick=" + vehicle.getAcknowledgedMotionTick());
            return null;
        }

        // The start keeps copies, so a replay that moves the player or the box does not change it.
        return new BoatTakeoverStart(transition, player.position.clone(), vehicleData.box.clone());
    }

    /**
     * Checks run in order, and the first match is returned as the reason. Null means every check
     * passed.
     */
    private String boatTakeoverStartDecline(VehicleData vehicleData, BoatTakeoverTransition transition,
                                            EntityCache vehicle) {
        if (!vehicleData.inputClaimsClientPrediction) {
            return "not-vehicle-format";
        }
        if (vehicleData.predictedVehicleUniqueId != vehicleData.vehicleUniqueId) {
            return "predicted-identity";
        }
        if (!vehicleData.vehicleRotationPresent) {
            return "missing-rotation";
        }
        if (!Float.isFinite(vehicleData.vehicleRotation.getX()) || !Float.isFinite(vehicleData.vehicleRotation.getY())) {
            return "nonfinite-rotation";
        }
        if (vehicleData.invalidVehicleInput) {
            return "invalid-input";
        }
        if (vehicleData.pendingLeave) {
            return "pending-leave";
        }
        if (vehicleData.needsVehicleRestart) {
            return "restart";
        }
        // The vehicle must be the very object the world now holds under the runtime id.
        if (vehicle != player.compensatedWorld.getEntity(vehicleData.vehicleRuntimeId)) {
            return "cached-actor";
        }
        if (vehicle.getUniqueId() != vehicleData.vehicleUniqueId) {
            return "actor-identity";
        }
        if (!vehicle.hasFirstPlayerPassenger(player.uniqueEntityId)) {
            return "first-passenger";
        }
        if (player.disableMitigations()) {
            return "mitigations-disabled";
        }
        if (player.dead) {
            return "dead";
        }
        if (player.inLoadingScreen) {
            return "loading";
        }
        if (player.pendingDimensionSwitches > 0) {
            return "dimension-switch";
        }
        if (player.insideUnloadedChunk) {
            return "unloaded-chunk";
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
        // Any teleport after the transition was armed changes this timestamp and voids the
        // takeover.
        if (player.getTeleportUtil().getLastTeleportSince(Long.MIN_VALUE) != transition.teleportAtArm) {
            return "changed-teleport";
        }
        // A finite motion override acknowledged within the last tick does not block the takeover.
        boolean finiteAutomatic = vehicleData.motionOverride != null
                && MathUtil.finite(vehicleData.motionOverride)
                && player.tick - vehicle.getAcknowledgedMotionTick() <= 1L;
        if (vehicleData.motionOverride != null && !finiteAutomatic) {
            return "motion-override";
        }
        if (vehicleData.serverMotionActive && !finiteAutomatic) {
            return "server-motion-active";
        }
        if (player.bestPossibility.getType() == VectorType.VELOCITY) {
            return "velocity-vector";
        }
        if (!MathUtil.finite(player.position)) {
            return "nonfinite-position";
        }
        if (!MathUtil.finite(player.velocity)) {
            return "nonfinite-velocity";
        }
        if (!MathUtil.finite(player.unvalidatedPosition)) {
            return "nonfinite-claim-position";
        }
        if (!MathUtil.finite(player.unvalidatedTickEnd)) {
            return "nonfinite-claim-velocity";
        }
        if (vehicleData.box == null) {
            return "missing-box";
        }
        if (vehicle.getDepenetrationState().flags() != 0) {
            return "depenetration";
        }
        if (!vehicle.getDepenetrationState().oneWayBoxes().isEmpty()) {
            return "one-way-collision";
        }
        // At least 40 accepted inputs must separate accepted takeovers, and Long.MIN_VALUE means
        // none yet. For example, after one accepted at count 100, the next is allowed from count
        // 140.
        if (player.lastAcceptedBoatTakeoverInput != Long.MIN_VALUE
                && player.acceptedInputCount - player.lastAcceptedBoatTakeoverInput < BoatTakeoverTransition.TAKEOVER_COOLDOWN_INPUTS) {
            return "repeat-input-cooldown";
        }
        return null;
    }

    /**
     * Returns the shift between the predicted and claimed position, added to the prior shift if any,
     * when it is not below the acceptance limit, lies inside the trusted follower set and the swept
     * box is clear; otherwise null.
     */
    public Vec3 boatTakeoverShift(BoatTakeoverStart start, Vec3 shift) {
        // The remaining gap is added to any prior shift, so repeated calls accumulate. A gap below
        // the limit has nothing to correct.
        Vec3 raw = player.unvalidatedPosition.subtract(player.position);
        Vec3 engineShift = shift == null ? raw : shift.add(raw);
        float positionEpsilon = player.getPosAcceptanceLimit();
        if (!MathUtil.finite(engineShift) || raw.length() < positionEpsilon) {
            return null;
        }
        float setExcess = takeoverSetExcess(start, engineShift);
        // A non-positive excess means the shifted position lies inside the trusted set.
        if (setExcess <= 0.0F) {
            if (!shiftClear(start, engineShift)) {
                takeoverLog("declined-shift-collision");
                return null;
            }
            return engineShift;
        }
        takeoverLog("declined-set offset=" + engineShift + " excess=" + setExcess);
        return null;
    }

    /**
     * Returns the shift that moves the starting position onto the center of the trusted follower set,
     * or null when there is no such set, the shift is below the acceptance limit or the swept box is
     * not clear.
     */
    public Vec3 boatTakeoverCenterShift(BoatTakeoverStart start) {
        EntityCache vehicle = start.transition.entity;
        PositionSet current = takeoverSet(vehicle.getFollowerHistory());
        if (current == null) {
            return null;
        }
        // The set center includes the vehicle's Y offset, which is removed here.
        Vec3 center = new Vec3(current.centerX() - start.position.x, current.centerY() - vehicle.getYOffset() - start.position.y,
                current.centerZ() - start.position.z);
        float positionEpsilon = player.getPosAcceptanceLimit();
        // A center shift shorter than the acceptance limit is declined.
        if (!MathUtil.finite(center) || center.length() < positionEpsilon) {
            return null;
        }
        if (!shiftClear(start, center)) {
            takeoverLog("declined-center-shift-collision offset=" + center);
            return null;
        }
        takeoverLog("center-candidate offset=" + center);
        return center;
    }

    private float takeoverSetExcess(BoatTakeoverStart start, Vec3 engineShift) {
        EntityCache vehicle = start.transition.entity;
        PositionSet current = takeoverSet(vehicle.getFollowerHistory());
        if (current == null) {
            // With no trusted set the excess is infinite, so the caller always declines.
            return Float.POSITIVE_INFINITY;
        }
        float x = start.position.x + engineShift.x;
        // Set positions include the vehicle's Y offset, so it is added here to compare like with
        // like.
        float y = start.position.y + vehicle.getYOffset() + engineShift.y;
        float z = start.position.z + engineShift.z;
        return current.excess(x, y, z, PositionSet.slack(x, y, z));
    }

    private static PositionSet takeoverSet(FollowerHistory history) {
        return history == null || !history.envelopeControlTrusted() ? null : history.envelopeControlSet();
    }

    /**
     * Returns the yaw difference between the client's vehicle rotation and the predicted yaw when it
     * exceeds the slack and lies within the trusted follower yaw offsets; otherwise 0.
     */
    public float boatTakeoverYawShift(BoatTakeoverStart start, float preparedYaw) {
        float shift = MathUtil.wrapDegrees(player.vehicleData.vehicleRotation.getY() - preparedYaw);
        if (!Float.isFinite(shift)) {
            return 0.0F;
        }
        // A difference within the slack is treated as no yaw shift.
        if (Math.abs(shift) <= TAKEOVER_YAW_SLACK) {
            return 0.0F;
        }

        FollowerHistory history = start.transition.entity.getFollowerHistory();
        float[] offsets = history == null || !history.envelopeControlTrusted()
                ? null
                : history.envelopeControlYawOffsets();
        if (offsets == null) {
            takeoverLog("declined-yaw shift=" + shift + " range=none");
            return 0.0F;
        }
        // The trusted offset range, read as [offsets[0], offsets[1]], is widened by the slack on
        // both sides.
        float minOffset = offsets[0] - TAKEOVER_YAW_SLACK;
        float maxOffset = offsets[1] + TAKEOVER_YAW_SLACK;
        if (shift < minOffset || shift > maxOffset) {
            takeoverLog("declined-yaw shift=" + shift + " range=[" + minOffset + "," + maxOffset + "]");
            return 0.0F;
        }
        return shift;
    }

    /**
     * Accepts the replayed takeover when the position error is below the acceptance limit, the
     * velocity is finite and, if a yaw shift was applied, the remaining yaw error is within the slack.
     */
    public boolean acceptBoatTakeover(float yawShift) {
        float positionError = player.position.distanceTo(player.unvalidatedPosition);
        // Velocity error is only logged. Acceptance requires only that the velocity is finite.
        float velocityError = player.velocity.distanceTo(player.unvalidatedTickEnd);
        float yawError = Math.abs(MathUtil.wrapDegrees(
                player.vehicleData.vehicleRotation.getY() - player.vehicleData.yaw));
        boolean accepted = Float.isFinite(positionError)
                && MathUtil.finite(player.velocity)
                && positionError < player.getPosAcceptanceLimit()
                && (yawShift == 0.0F || yawError <= TAKEOVER_YAW_SLACK);
        takeoverLog((accepted ? "accepted" : "declined-replay")
                + " positionError=" + positionError
                + " velocityError=" + velocityError
                + " yawShift=" + yawShift
                + " yawError=" + yawError);
        if (accepted) {
            // Recorded for the 40-input repeat cooldown in the start checks.
            player.lastAcceptedBoatTakeoverInput = player.acceptedInputCount;
        }
        return accepted;
    }

    private void takeoverLog(String decision) {
        String message = "boat takeover uncertainty: " + decision + " tick=" + player.tick;
        player.getMovementTrace().log(message);
        if (Boar.getConfig().debugMode()) {
            Boar.debug(player.getSession().name() + ": " + message, Boar.DebugMessage.INFO);
        }
    }

    private boolean shiftClear(BoatTakeoverStart start, Vec3 offset) {
        Box starting = start.box;
        // The swept box is the union of the start and shifted boxes. It is contracted by 1.0E-4 so
        // that faces merely touching a collider do not count.
        Box segment = starting.union(starting.offset(offset.x, offset.y, offset.z)).contract(1.0E-4F);
        return knownBoatShiftClear(segment, starting.contract(1.0E-4F));
    }

    /**
     * Checks that the swept box, lifted by how far the start box sinks into a collider (up to
     * MAX_SETTLE_SINK), hits no colliders and that every block read was known.
     */
    private boolean knownBoatShiftClear(Box segment, Box starting) {
        try (CompensatedWorldImpl.KnownBlockReads reads = player.compensatedWorld.trackBlockReads()) {
            float maximumStep = 0.0F;
            // Finds colliders that the start box already sinks into from below. The deepest of
            // them sets how far the sweep is lifted.
            for (Box candidate : player.compensatedWorld.collectColliders(player.compensatedWorld.getEntityCollisions(starting), starting)) {
                if (candidate.minY < starting.minY && candidate.maxY > starting.minY) {
                    maximumStep = Math.max(maximumStep, candidate.maxY - starting.minY);
                }
            }
            // A sink deeper than MAX_SETTLE_SINK is not lifted, so the unlifted sweep must be
            // clear. For example, a collider top 0.06 above the box bottom lifts the sweep by
            // 0.0601.
            if (maximumStep > MAX_SETTLE_SINK) {
                maximumStep = 0.0F;
            }
            Box stepOffset = maximumStep > 0.0F ? segment.offset(0.0F, maximumStep + 1.0E-4F, 0.0F) : segment;
            // known() is evaluated after the collider lookup so that it covers the block reads
            // that lookup made.
            return player.compensatedWorld.collectColliders(player.compensatedWorld.getEntityCollisions(stepOffset), stepOffset).isEmpty()
                    && reads.known();
        }
    }

    // Accepts the client's small horizontal push out of a block instead of flagging it.
    public void uncertainPushTowardsTheClosestSpace() {
        // We're able to predict the movement.
        if (player.velocity.distanceTo(player.unvalidatedTickEnd) <= 1.0E-4) {
            return;
        }

        // Vertical movement must already match.
        if (Math.abs(player.unvalidatedTickEnd.y - player.velocity.y) > 1.0E-4) {
            return;
        }

        // Simple observation expects this. Consider any more and we'll flag
        Vec3 pushTowardsClosestSpaceVel = player.unvalidatedTickEnd.subtract(player.velocity);
        // A squared limit of 0.011 allows a horizontal push of about 0.105 blocks per tick.
        if (pushTowardsClosestSpaceVel.horizontalLengthSquared() > 0.011F) {
            return;
        }

        // Only applies while the player is inside a block.
        List<Box> blocks = player.compensatedWorld.collectColliders(new ArrayList<>(), player.boundingBox.contract(0.001F));
        if (blocks.isEmpty()) {
            return;
        }

        // The sign picks the neighbouring block column in the push direction. A zero component
        // keeps the current column.
        int offsetX = MathUtil.sign(pushTowardsClosestSpaceVel.x);
        int offsetZ = MathUtil.sign(pushTowardsClosestSpaceVel.z);

        // For example, x 3.7 with a negative push gives column 2.
        int closestX = GenericMath.floor(player.position.x) + offsetX;
        int closestZ = GenericMath.floor(player.position.z) + offsetZ;
        // Covers the player's vertical extent within that single block column.
        Box closestSpace = new Box(closestX, player.boundingBox.minY, closestZ, closestX + 1, player.boundingBox.maxY, closestZ + 1)
                .contract(0.001F);

        // The space the player is pushed towards must be free.
        if (!player.compensatedWorld.collectColliders(new ArrayList<>(), closestSpace).isEmpty()) {
            return;
        }

        player.getMovementTrace().log("uncertainty: push out of block, accepted client vel=" + player.unvalidatedTickEnd
                + " (push=" + pushTowardsClosestSpaceVel + ")");
        // A copy, so later changes to velocity leave the client's claimed value untouched.
        player.velocity = player.unvalidatedTickEnd.clone();
    }

    /**
     * Returns the extra tolerance to add for the given offset. It is zero when the player is not
     * gliding.
     */
    public float extraOffset(float offset) {
        float extra = 0F;

        // Gliding allows a small extra offset.
        if (player.getFlagTracker().has(EntityFlag.GLIDING)) {
            extra += 0.0008F;

            // While boosting, an offset within that margin is tolerated entirely.
            if (offset <= 0.0008 && player.glideBoostTicks >= 0) {
                // This replaces the margin rather than adding to it, so the whole offset is
                // absorbed.
                extra = offset;
            }
        }

        return extra;
    }

    public record BoatTakeoverStart(BoatTakeoverTransition transition, Vec3 position, Box box) {
    }
}
