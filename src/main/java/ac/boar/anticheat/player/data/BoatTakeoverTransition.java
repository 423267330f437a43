package ac.boar.anticheat.player.data;

import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.prediction.vehicle.FollowerHistory;
import ac.boar.anticheat.teleport.data.TeleportData;

/**
 * One-shot takeover of a driven boat: usable once, only within a short input window after arming
 * and only on the tick its follower history started.
 */
public final class BoatTakeoverTransition {
    private static final int INPUT_WINDOW = 2;
    public static final int TAKEOVER_COOLDOWN_INPUTS = 40;

    public final EntityCache entity;
    private final long armTick;
    public final TeleportData teleportAtArm;
    private boolean spent;
    /**
     * Long.MIN_VALUE means no history start has been recorded; markHistoryStart sets it at most
     * once.
     */
    private long historyStartTick = Long.MIN_VALUE;

    private BoatTakeoverTransition(BoarPlayer player, EntityCache entity) {
        this.entity = entity;
        this.armTick = player.tick;
        this.teleportAtArm = player.getTeleportUtil().getLastTeleportSince(Long.MIN_VALUE);
    }

    public static BoatTakeoverTransition arm(BoarPlayer player, VehicleData ride, EntityCache entity) {
        return ride.type == VehicleType.BOAT && ride.driver && entity != null && ride.mountedEntity == entity
                ? new BoatTakeoverTransition(player, entity) : null;
    }

    /** Records the first tick on which the armed boat's history has ticked without local prediction. */
    public void markHistoryStart(BoarPlayer player, EntityCache entity, FollowerHistory history) {
        if (this.entity == entity && this.historyStartTick == Long.MIN_VALUE && history != null && !history.isLocallyPredicted() && history.hasTicked()) {
            this.historyStartTick = player.tick;
        }
    }

    public boolean tryUse(BoarPlayer player) {
        if (this.spent) return false;
        // Spent is set before the checks, so a call that fails still uses up the transition.
        this.spent = true;
        // Both the input window and the history start must match, e.g. armed at tick 100, a use at
        // tick 102 passes the window but tick 103 does not.
        return player.tick - this.armTick <= INPUT_WINDOW
                && this.historyStartTick == player.tick;
    }
}
