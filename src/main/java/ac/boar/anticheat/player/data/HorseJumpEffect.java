/*
 * Keeps one horse's jump boost as a per-tick countdown plus an input-count uncertainty, so known()
 * tells callers whether boost() can be trusted or only uncertainActiveBoost() applies.
 */
package ac.boar.anticheat.player.data;

/** Jump boost effect tracked on one horse. */
public final class HorseJumpEffect {
    private boolean trackedFromSpawn;
    private int duration;
    private int amplifier;
    private long uncertainty;
    private boolean expiredThisTick;

    public void trackSpawn() {
        this.trackedFromSpawn = true;
    }

    public void update(int amplifier, int ackDuration, long effectInput, long ackInput) {
        this.amplifier = amplifier;
        this.expiredThisTick = false;
        // A negative or maximal acknowledged duration counts as endless; otherwise one tick is
        // added, so an acknowledgement of 20 counts down from 21.
        this.duration = ackDuration < 0 || ackDuration == Integer.MAX_VALUE ? Integer.MAX_VALUE : ackDuration + 1;
        // The inclusive span of inputs from effect to acknowledgement, e.g. 100 to 103 gives 4; an
        // unknown or reversed span makes it unbounded.
        this.uncertainty = effectInput < 0 || ackInput < effectInput ? Long.MAX_VALUE : ackInput - effectInput + 1;
    }

    public void remove() {
        this.duration = 0;
        this.uncertainty = 0;
        this.expiredThisTick = false;
    }

    public void invalidateClock() {
        this.uncertainty = Long.MAX_VALUE;
    }

    public void tick() {
        // The tick taking duration from 1 to 0 is flagged, so known() is false on it.
        this.expiredThisTick = this.duration == 1;
        if (this.duration > 0 && this.duration != Integer.MAX_VALUE) {
            this.duration--;
        }
    }

    /** Known unless the remaining duration is within the acknowledgement uncertainty. */
    public boolean known() {
        return this.trackedFromSpawn && !this.expiredThisTick && (
                this.duration == 0
                        || this.duration == Integer.MAX_VALUE
                        || this.duration > this.uncertainty);
    }

    /**
     * Boost assuming the effect is still active; NaN when the horse was not tracked from spawn.
     */
    public float uncertainActiveBoost() {
        return this.trackedFromSpawn ? amplifierBoost() : Float.NaN;
    }

    public float boost() {
        return this.duration == 0 ? 0.0F : amplifierBoost();
    }

    private float amplifierBoost() {
        return (this.amplifier + 1.0F) * 0.1F;
    }
}
