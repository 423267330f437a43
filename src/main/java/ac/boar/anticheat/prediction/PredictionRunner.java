package ac.boar.anticheat.prediction;

import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.prediction.vehicle.VehiclePredictionRunner;
import lombok.RequiredArgsConstructor;

/**
 * Predicts one input tick: the vehicle runner while the player rides, else the walking run.
 */
@RequiredArgsConstructor
public class PredictionRunner {
    private final BoarPlayer player;

    public void run() {
        if (this.player.vehicleData != null) {
            new VehiclePredictionRunner(this.player).run();
            return;
        }
        // Placeholder: the walking run lands with the on-foot issue.
    }
}
