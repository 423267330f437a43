package ac.boar.anticheat.prediction;

import ac.boar.anticheat.check.impl.prediction.Prediction;
import ac.boar.anticheat.player.BoarPlayer;

/**
 * Predicts and checks one input of a player on foot.
 */
public final class FootPrediction {
    private FootPrediction() {
    }

    // Placeholder until the on-foot issue lands: capture, run, push, tolerance and boat-top retry.
    public static boolean predict(BoarPlayer player) {
        new PredictionRunner(player).run();
        return ((Prediction) player.getCheckHolder().get(Prediction.class)).check(0);
    }
}
