package ac.boar.anticheat.prediction;

import ac.boar.anticheat.check.impl.prediction.Prediction;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.util.MathUtil;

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
     * chunk is not loaded or a dimension switch is not acknowledged, the world the client moves in
     * is not known: its claim is taken as it is. Returns whether the tick was accepted.
     */
    public static boolean predict(BoarPlayer player) {
        PredictionState start = PredictionState.capture(player);
        UncertainRunner uncertain = new UncertainRunner(player);
        try {
            if ((player.insideUnloadedChunk || player.pendingDimensionSwitches > 0)
                    && MathUtil.finite(player.unvalidatedPosition) && MathUtil.finite(player.unvalidatedTickEnd)) {
                player.setPos(player.unvalidatedPosition.clone());
                player.velocity = player.unvalidatedTickEnd.clone();
                player.getMovementTrace().log("walk: world not known, claim taken position=" + player.position);
                return true;
            }
            new PredictionRunner(player).run();
            uncertain.uncertainPushTowardsTheClosetSpace();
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
