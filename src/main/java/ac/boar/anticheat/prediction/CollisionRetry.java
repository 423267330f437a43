package ac.boar.anticheat.prediction;

import ac.boar.anticheat.player.BoarPlayer;

public final class CollisionRetry {
    private CollisionRetry() {
    }

    /**
     * The distance between the predicted and the claimed position of this tick.
     */
    public static float offset(BoarPlayer player) {
        return player.position.distanceTo(player.unvalidatedPosition);
    }
}
