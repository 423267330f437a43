package ac.boar.anticheat.player.data;

/** Horse AABB races with no movement authority. */
public final class HorseImmobility {
    private boolean slidingPossible = true;
    private boolean mobJumpingPossible = true;
    private boolean freshSpawnPending;

    public boolean slidingPossible() {
        return this.slidingPossible;
    }

    public boolean mobJumpingPossible() {
        return this.mobJumpingPossible;
    }

    /** Only an accepted fresh spawn clears sliding and mob jumping; other churn leaves them possible. */
    public void prepareFreshSpawn() {
        this.freshSpawnPending = true;
    }

    public void acceptSpawn() {
        // A spawn without a prior prepareFreshSpawn leaves both flags unchanged.
        if (!this.freshSpawnPending) {
            return;
        }
        this.mobJumpingPossible = false;
        this.slidingPossible = false;
        // Each preparation lets one accepted spawn clear the flags.
        this.freshSpawnPending = false;
    }

    public void markSlidingPossible() {
        this.slidingPossible = true;
    }

    public void clearSlidingAfterTravel() {
        this.slidingPossible = false;
    }
}
