package ac.boar.anticheat.player.data;

import ac.boar.anticheat.compensated.cache.entity.EntityCache;

import org.cloudburstmc.math.GenericMath;

/** Persistent server-confirmed ground channels for one horse. */
public final class HorseGround {
    private final EntityCache owner;
    public enum State {
        /** Exact world authority is absent; conservative motion is possible but jumps are not. */
        UNKNOWN,
        FALSE,
        TRUE
    }

    /** A fresh horse's ground state is unknown until a spawn or server move seeds it. */
    private State state = State.UNKNOWN;
    private boolean lastControl;
    /** Set on any change of local control; a changed owner does not take a server move's ground state as is. */
    private boolean controlChanged;
    /**
     * Set by a local leave; cleared by a remount or once our player is no longer the first passenger.
     */
    private boolean localLeavePending;

    public HorseGround(EntityCache owner) {
        this.owner = owner;
    }

    public State state() {
        return state;
    }

    public void spawnOnGround() {
        state = State.TRUE;
    }

    private boolean locallyControlled() {
        return owner.hasFirstPlayerPassenger(owner.getPlayer().uniqueEntityId) && owner.isTamedAndSaddled();
    }

    public void controlTransition() {
        boolean current = locallyControlled();
        if (current != lastControl) controlChanged = true;
        lastControl = current;
        // Losing the first passenger slot ends a pending local leave even without a remount.
        if (!owner.hasFirstPlayerPassenger(owner.getPlayer().uniqueEntityId)) localLeavePending = false;
    }

    /**
     * A dismount sent by jump is a control boundary until it is undone by a remount or our passenger
     * is gone.
     */
    public void localLeave() {
        controlChanged = true;
        localLeavePending = true;
    }

    /** Remount undoes the leave and arrives as a server-owned boundary. */
    public void remount() {
        if (localLeavePending) {
            localLeavePending = false;
            controlChanged = true;
        }
    }

    /**
     * Retires the previous boundary at each input; only a still pending local leave, or a change of
     * control first seen here, keeps the next input a control boundary.
     */
    public void inputBoundary() {
        // This overwrites rather than clears, so a pending local leave keeps every later input a
        // boundary until a remount or loss of the first passenger slot.
        controlChanged = localLeavePending;
        controlTransition();
    }

    public void serverMove(boolean ground, boolean forced) {
        // Forced positions and positions of a horse we do not control set the ground state directly.
        controlTransition();
        State incoming = ground ? State.TRUE : State.FALSE;
        if (forced) {
            state = incoming;
        } else if (controlChanged) {
            // Across a control change only a disagreeing ground state is dropped to unknown.
            if (state != incoming) markUnknown();
        } else if (!lastControl) {
            // A non-forced move on a horse we control is ignored outside a control change, leaving
            // the ground state to local travel.
            state = incoming;
        }
    }

    /** Forgets the ground state and invalidates the jump of a horse ride on this entity. */
    public void markUnknown() {
        state = State.UNKNOWN;
        VehicleData ride = owner.getPlayer().vehicleData;
        // The ride's jump is invalidated only when that ride is mounted on this same horse and
        // runtime id.
        if (ride != null && ride.type == VehicleType.HORSE && ride.matchesMountedEntity(owner)
                && ride.vehicleRuntimeId == owner.getRuntimeId()) {
            ride.invalidateHorseJump();
        }
    }

    /**
     * Polarity becomes known only when the previous authority and the current collision
     * authority are both known. Returns whether this travel left the air under a known polarity.
     */
    public boolean travel(float requestedVertical, float resolvedVertical, boolean collisionAuthorityAvailable) {
        if (!collisionAuthorityAvailable || !Float.isFinite(requestedVertical) || !Float.isFinite(resolvedVertical)) {
            markUnknown();
            return false;
        }

        State before = state;
        float delta = Math.abs(requestedVertical - resolvedVertical);
        // Still only when nothing was requested and nothing was cut, so the previous state is kept
        // unless it was unknown.
        boolean still = delta <= GenericMath.FLT_EPSILON && requestedVertical == 0.0F;
        if (!still) {
            // Only a downward move that was cut short by a collision counts as grounded.
            state = delta > GenericMath.FLT_EPSILON && requestedVertical < 0.0 ? State.TRUE : State.FALSE;
        } else if (before == State.UNKNOWN) {
            // A travel without vertical movement proves nothing about an unknown state.
            markUnknown();
        }
        // Only a FALSE to TRUE change counts; landing from UNKNOWN never does.
        return before == State.FALSE && state == State.TRUE;
    }
}
