/*
 * Replays the client's horse jump charge one input at a time. tick() checks that frames run
 * consecutively, marks each horse's input boundary and decides whether charging is allowed;
 * advance() then grows the counter and bar while the jump is held. On release it writes the jump
 * scale and stand state onto the vehicle data. A skipped frame drops knowledge of the charge, the
 * input epoch and every horse's jump clock and ground state. The counter and bar are trusted only
 * while both known flags hold.
 */
package ac.boar.anticheat.player.data;

import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.prediction.vehicle.HorseJumpPhysics;
import ac.boar.anticheat.prediction.vehicle.VehicleTicker;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;

/** Client-input counter for the horse jump charge. */
public final class HorseJumpInput {
    private int counter;
    private float bar;
    private boolean previousHeld;
    private boolean counterKnown;
    private boolean barKnown;
    private long lastFrame = Long.MIN_VALUE;

    public boolean known() {
        return this.counterKnown && this.barKnown;
    }

    public void invalidate() {
        this.barKnown = false;
        this.counterKnown = false;
    }

    /** A local dismount resets the jump charge to a known zero. */
    public void localDismount() {
        this.counter = 0;
        this.bar = 0.0F;
        this.barKnown = true;
        this.counterKnown = true;
    }

    public void tick(BoarPlayer player, long frame, boolean held) {
        // Only the first frame is taken without a predecessor; a gap or a repeated frame means the
        // charge can no longer be replayed.
        if (this.lastFrame != Long.MIN_VALUE && frame != this.lastFrame + 1) {
            invalidate();
            player.acceptedInputEpoch++;
            if (player.vehicleData != null) {
                player.vehicleData.invalidateHorseJump();
                player.vehicleData.invalidateHorseStand();
            }
            for (var actor : player.compensatedWorld.getEntities().values()) {
                actor.getHorseJumpEffect().invalidateClock();
                actor.getHorseGround().markUnknown();
            }
            // Pending actors only lose their ground state here.
            for (var actor : player.compensatedWorld.getPendingEntities().values()) actor.getHorseGround().markUnknown();
        }
        this.lastFrame = frame;

        // Every input is a boundary for each horse's ground tracking.
        for (var actor : player.compensatedWorld.getEntities().values()) actor.getHorseGround().inputBoundary();

        VehicleData vehicle = player.vehicleData;
        EntityCache cache = vehicle == null ? null
                : player.compensatedWorld.getEntity(vehicle.vehicleRuntimeId);
        boolean controlling = vehicle != null
                && !vehicle.pendingLeave
                && vehicle.type == VehicleType.HORSE
                && vehicle.matchesMountedEntity(cache)
                && cache.isControlledBy(player.uniqueEntityId)
                && VehicleTicker.clientSimulates(player, vehicle);
        // Charging only happens on a controlled horse with the control flag and no dash cooldown.
        boolean gate = controlling
                && HorseJumpPhysics.hasControlFlag(cache)
                && !cache.hasFlag(EntityFlag.HAS_DASH_COOLDOWN);
        advance(held, gate, vehicle);
    }

    private void advance(boolean held, boolean gate, VehicleData vehicle) {
        // A negative counter drains back towards zero one input at a time.
        int old = this.counter;
        // After a release the counter starts at -10, so it drains back to zero over ten inputs.
        if (old < 0) {
            this.counter = old + 1;
            // Leaving the cooldown resets the bar to a known zero.
            if (old == -1 && this.counterKnown) {
                this.bar = 0.0F;
                this.barKnown = true;
            }
        }
        // The jump must also have been held on the previous input, so the first pressed input only
        // sets previousHeld.
        if (gate && this.previousHeld) {
            if (held) {
                int charged = this.counter;
                this.counter = charged + 1;
                // The bar rises 0.1 per input up to 0.9 at counter 9, then jumps and decays toward
                // 0.8: charged 9 gives 1.0 and charged 10 gives 0.9.
                this.bar = charged < 9
                        ? this.counter * 0.1F
                        : (2.0F / (charged - 8)) * 0.1F + 0.8F;
                // The bar is derived from the counter, so it is only as known as the counter.
                this.barKnown = this.counterKnown;
            } else {
                if (vehicle.ticks == 0 || vehicle.horseMountWindow != VehicleData.HorseMountWindow.NONE) {
                    vehicle.horseMountWindow = VehicleData.HorseMountWindow.RELEASED;
                }
                // Releasing the jump lets the mounted horse slide again.
                if (vehicle.matchesMountedEntity(vehicle.mountedEntity)) vehicle.mountedEntity.getHorseImmobility().markSlidingPossible();
                // Release always starts the cooldown, which makes the counter known again even
                // after an invalidation.
                this.counter = -10;
                this.counterKnown = true;
                if (this.barKnown) {
                    // The bar is floored to a whole percent before scaling; only a non-negative
                    // value schedules a jump and stand.
                    int value = (int) Math.floor(this.bar * 100);
                    if (value >= 0) {
                        vehicle.horsePendingScale = HorseJumpPhysics.scale(value);
                        vehicle.horseStanding = true;
                        vehicle.horseStandSliding = true;
                    }
                } else {
                    // An unknown bar leaves the jump height unknowable, so the pending jump and
                    // stand are dropped instead of guessed.
                    vehicle.invalidateHorseJump();
                    vehicle.invalidateHorseStand();
                }
            }
        }
        this.previousHeld = held;
    }
}
