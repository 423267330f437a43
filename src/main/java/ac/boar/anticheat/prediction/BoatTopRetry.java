/*
 * Retries a failed prediction against each boat whose collision top may differ from its trusted
 * box. For each qualifying boat, it rewinds the player to the tick start, shifts that boat's
 * collision top in the compensated world, reruns the prediction, and keeps the replay only if it
 * matches the client. After each rejected replay, the state from before the first retry is
 * restored.
 */
package ac.boar.anticheat.prediction;

import ac.boar.anticheat.Boar;
import ac.boar.anticheat.compensated.world.CompensatedWorldImpl;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.VehicleType;
import ac.boar.anticheat.prediction.engine.data.VectorType;

import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;

/**
 * Replays the prediction with a trusted boat's collision top shifted inside its follower envelope,
 * keeping the replay only if vertical collision matches the client and both position and final
 * velocity fall within the acceptance limit.
 */
public final class BoatTopRetry {
    private BoatTopRetry() {
    }

    public static void attempt(BoarPlayer player, PredictionState start) {
        // Only movement outside a vehicle is retried, and not when the best candidate is a
        // velocity-type vector.
        if (player.vehicleData != null || player.disableMitigations()
                || player.bestPossibility.getType() == VectorType.VELOCITY) {
            return;
        }
        var original = player.getInputData();
        boolean reportedVertical = original.contains(PlayerAuthInputData.VERTICAL_COLLISION);
        // A retry needs a vertical collision seen by the client or by the prediction.
        if (!reportedVertical && !player.verticalCollision) {
            return;
        }
        float limit = player.getPosAcceptanceLimit();
        // Nothing to retry when both the position offset and the end velocity are already under
        // the limit.
        if (CollisionRetry.offset(player) < limit && player.velocity.distanceTo(player.unvalidatedTickEnd) < limit) {
            return;
        }
        var world = player.compensatedWorld;
        if (!(world instanceof CompensatedWorldImpl concrete)) {
            return;
        }
        var claimed = player.dimensions.getBoxAt(player.unvalidatedPosition);
        PredictionState result = null;
        for (var entry : concrete.getEntities().values()) {
            if (entry.getVehicleType() != VehicleType.BOAT) {
                continue;
            }
            var history = entry.getFollowerHistory();
            // A Long.MIN_VALUE control end tick marks a boat that never had a follower window, so
            // it is skipped.
            if (history == null || history.controlEndTick() == Long.MIN_VALUE) {
                continue;
            }
            var boatBox = concrete.trustedBoatCollisionBox(entry);
            if (boatBox == null) {
                continue;
            }
            float top = boatBox.maxY;
            var envelope = history.envelope();
            if (envelope.assumedNow()) {
                continue;
            }
            // Maps the follower render-set Y range onto the collision top, relative to the
            // recorded render Y. For example, top 10, set minY 4.5, set maxY 5.5 and
            // renderY 5 give floor 9.5 and ceiling 10.5.
            float floor = top + (envelope.renderSet().minY() - history.renderY());
            float ceiling = top + (envelope.renderSet().maxY() - history.renderY());
            // The tolerance is at least one float step at the top's magnitude, so rounding near
            // large Y values cannot reject a claim.
            float epsilon = Math.max(player.getPositionUlp(), Math.ulp(top));
            if (!(Float.isFinite(floor) && Float.isFinite(ceiling)
                    && claimed.minX < boatBox.maxX && claimed.maxX > boatBox.minX
                    && claimed.minZ < boatBox.maxZ && claimed.maxZ > boatBox.minZ)) {
                continue;
            }
            float shift;
            // With a client collision, the top moves to the claimed feet, so top 10 and claimed
            // minY 10.2 give shift 0.2. Without one, the top drops to the floor, so floor 9.5
            // gives shift -0.5, and a non-negative shift has nothing to lower.
            if (reportedVertical) {
                if (claimed.minY < floor - epsilon || claimed.minY > ceiling + epsilon) {
                    continue;
                }
                shift = claimed.minY - top;
            } else {
                shift = floor - top;
                if (!(shift < 0.0f)) {
                    continue;
                }
            }
            // The state from before any retry is captured once, on the first boat that gets this
            // far.
            if (result == null) {
                result = PredictionState.capture(player);
            }
            // Each replay starts from the tick's start state, not from a previous boat's replay.
            start.restore(player);
            concrete.setCollisionShift(entry, shift);
            boolean kept = false;
            try {
                new PredictionRunner(player).run();
                kept = player.verticalCollision == reportedVertical
                        && CollisionRetry.offset(player) < limit
                        && player.velocity.distanceTo(player.unvalidatedTickEnd) < limit;
            } finally {
                // Clearing in finally keeps one boat's shift from leaking into later collisions if
                // the replay throws.
                concrete.clearCollisionShift();
            }
            String message = "boat top retry: entity=" + entry.getRuntimeId()
                    + " age=" + (player.tick - history.controlEndTick())
                    + " shift=" + shift + " top=[" + floor + "," + ceiling + "] claimedY=" + claimed.minY
                    + " kept=" + kept;
            player.getMovementTrace().log(message);
            Boar.debug(player.getSession().name() + ": [movement-debug] " + message, Boar.DebugMessage.INFO);
            if (kept) {
                return;
            }
            // A rejected replay leaves the player as the original prediction had it.
            result.restore(player);
        }
    }
}
