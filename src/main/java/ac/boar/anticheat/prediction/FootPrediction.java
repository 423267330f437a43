package ac.boar.anticheat.prediction;

import ac.boar.anticheat.check.impl.prediction.Prediction;
import ac.boar.anticheat.compensated.world.CompensatedWorldImpl;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.util.MathUtil;

import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;

/**
 * Predicts and checks one input of a player on foot.
 */
public final class FootPrediction {
    private FootPrediction() {
    }

    /**
     * Runs the walking prediction, lets the client's small push out of a block stand, and checks
     * the position against the acceptance limit plus the gliding tolerance. A mismatch first tries
     * the boat-top retry; what still does not match is flagged and corrected. While the player's
     * chunk is not loaded, a dimension switch is not acknowledged or the run read a block the
     * client is not known to have, the world the client moves in is not known: its claim is taken
     * as it is, with the client's ground state. Returns whether the tick was accepted.
     */
    public static boolean predict(BoarPlayer player) {
        PredictionState start = PredictionState.capture(player);
        UncertainRunner uncertain = new UncertainRunner(player);
        float startY = player.position.y;
        try {
            boolean worldKnown;
            try (CompensatedWorldImpl.KnownBlockReads reads = player.compensatedWorld.trackBlockReads()) {
                new PredictionRunner(player).run();
                worldKnown = reads.known() && !player.insideUnloadedChunk && player.pendingDimensionSwitches == 0;
            }
            if (!worldKnown && MathUtil.finite(player.unvalidatedPosition) && MathUtil.finite(player.unvalidatedTickEnd)) {
                // On the ground when the client collided vertically and its feet did not rise.
                player.onGround = player.getInputData().contains(PlayerAuthInputData.VERTICAL_COLLISION)
                        && player.unvalidatedPosition.y <= startY;
                player.setPos(player.unvalidatedPosition.clone());
                player.velocity = player.unvalidatedTickEnd.clone();
                player.getMovementTrace().log("walk: world not known, claim taken position=" + player.position
                        + " onGround=" + player.onGround);
                return true;
            }
            uncertain.uncertainPushTowardsTheClosestSpace();
            // Checked here first, so a mismatch the retry explains is never flagged. NaN fails.
            float offset = CollisionRetry.offset(player);
            if (offset < player.getPosAcceptanceLimit() + uncertain.extraOffset(offset)) {
                return true;
            }
            BoatTopRetry.attempt(player, start);
            Prediction prediction = (Prediction) player.getCheckHolder().get(Prediction.class);
            return prediction.check(uncertain.extraOffset(CollisionRetry.offset(player)));
        } finally {
            // An acknowledged server motion applies to the first tick after it only.
            player.acknowledgedMotion = null;
        }
    }
}
