package ac.boar.anticheat.prediction.vehicle;

import ac.boar.anticheat.check.impl.prediction.Prediction;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.prediction.PredictionRunner;

import org.cloudburstmc.protocol.bedrock.packet.PlayerAuthInputPacket;

/**
 * The riding side of one input: leave requests, then prediction and its check.
 */
public final class RidePrediction {
    private RidePrediction() {
    }

    // Placeholder until the riding issue lands.
    public static void leaveRequest(BoarPlayer player, PlayerAuthInputPacket packet) {
    }

    // Placeholder until the riding issue lands.
    public static boolean predict(BoarPlayer player, PlayerAuthInputPacket packet) {
        new PredictionRunner(player).run();
        return ((Prediction) player.getCheckHolder().get(Prediction.class)).check(0);
    }
}
