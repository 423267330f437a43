package ac.boar.anticheat.check.impl.prediction;

import ac.boar.anticheat.Boar;
import ac.boar.anticheat.check.Check;
import ac.boar.anticheat.player.BoarPlayer;

/**
 * Compares the predicted position of a tick with the one the client claims. Past the tolerance
 * the tick is flagged and the client is sent back to the predicted position.
 */
public final class Prediction extends Check {
    public Prediction(BoarPlayer player) {
        super(player);
    }

    public boolean shouldDoFail() {
        return true;
    }

    /**
     * Returns whether the claim is within the acceptance limit plus extraTolerance; otherwise,
     * a NaN offset included, it is flagged. While a correction is pending the client has not seen
     * it yet, so every claim passes: a mismatch is no new offence.
     */
    public boolean check(float extraTolerance) {
        float offset = this.player.position.distanceTo(this.player.unvalidatedPosition);
        if (offset < this.player.getPosAcceptanceLimit() + extraTolerance || this.player.getTeleportUtil().hasPendingCorrection()) {
            return true;
        }
        this.fail(offset);
        return false;
    }

    public void fail(float offset) {
        Boar.log(this.player.getSession().name() + " failed Prediction at tick " + this.player.tick + ", offset=" + offset
                + ", predicted=" + this.player.position + ", claimed=" + this.player.unvalidatedPosition);
        if (Boar.getConfig().debugMode()) {
            this.player.getMovementTrace().lines().forEach(line -> Boar.log("  " + line));
        }
        if (this.shouldDoFail()) {
            this.player.getTeleportUtil().correct();
        }
    }
}
