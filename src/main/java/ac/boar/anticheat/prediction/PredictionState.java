package ac.boar.anticheat.prediction;

import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.prediction.engine.data.Possibility;
import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;

/**
 * Everything a prediction run changes on the player. Vectors and boxes are copied on capture and
 * again on restore, so one snapshot can be restored several times without sharing state with a run.
 */
public final class PredictionState {
    private final Vec3 position;
    private final Vec3 velocity;
    private final Box boundingBox;
    private final float nativeOriginY;
    private final boolean onGround;
    private final boolean horizontalCollision;
    private final boolean verticalCollision;
    private final Possibility bestPossibility;

    private PredictionState(BoarPlayer player) {
        this.position = player.position.clone();
        this.velocity = player.velocity.clone();
        this.boundingBox = player.boundingBox.clone();
        this.nativeOriginY = player.nativeOriginY;
        this.onGround = player.onGround;
        this.horizontalCollision = player.horizontalCollision;
        this.verticalCollision = player.verticalCollision;
        this.bestPossibility = player.bestPossibility;
    }

    public static PredictionState capture(BoarPlayer player) {
        return new PredictionState(player);
    }

    /**
     * Puts the captured values back as they are, without rebuilding the box or the native origin
     * from the position (a seat or a mount may have set them apart from it).
     */
    public void restore(BoarPlayer player) {
        player.position = this.position.clone();
        player.velocity = this.velocity.clone();
        player.boundingBox = this.boundingBox.clone();
        player.nativeOriginY = this.nativeOriginY;
        player.onGround = this.onGround;
        player.horizontalCollision = this.horizontalCollision;
        player.verticalCollision = this.verticalCollision;
        player.bestPossibility = this.bestPossibility;
    }
}
