package ac.boar.anticheat.prediction;

import ac.boar.anticheat.player.BoarPlayer;

// Placeholder until the on-foot issue lands.
public final class PredictionState {
    public static PredictionState capture(BoarPlayer player) { return new PredictionState(); }
    public void restore(BoarPlayer player) { }
}
