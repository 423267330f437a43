/*
 * Keeps a player pinned to a tracked static seat actor and decides on each input packet whether to
 * keep holding them or release them at an exit. prepare first retires the seat after a declined
 * exit, or after a rotation when the seat offset is horizontal. It then latches jump or sneak as a
 * leave request and compares the client position with both seat poses. Next it holds the player,
 * and it asks StaticSeatExit for an exit once the server has cleared the seat or the client has
 * left it. heldThisTick and mismatchedThisTick report the outcome of the latest prepare to code
 * running later in the same tick.
 */
package ac.boar.anticheat.player.data;

import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.util.math.Vec3;

import java.util.Set;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;
import org.cloudburstmc.protocol.bedrock.packet.PlayerAuthInputPacket;

public final class StaticSeatData {
    public final StaticSeatTracker.Actor actor;
    private final boolean mountGround;
    /**
     * Latched: once any input packet carries jump or sneak, it stays set for the rest of this
     * seat.
     */
    public boolean leaveRequested;
    /**
     * Set by StaticSeatTracker on unlink or removal; the next prepare then tries an exit whatever
     * the client position is.
     */
    public boolean serverCleared;

    /**
     * Long.MIN_VALUE means no prepare has held the player yet, so heldThisTick stays false until
     * the first hold.
     */
    private long heldTick = Long.MIN_VALUE;
    private boolean heldMismatch;
    /**
     * Set when an exit was needed but none could be chosen; the following prepare drops the seat
     * outright.
     */
    private boolean declinedExit;
    /**
     * Sticky: once the client has reported only the yaw-rotated pose, the unrotated pose alone is
     * no longer accepted.
     */
    private boolean renderedPoseObserved;
    private boolean holdUnrotated;

    public StaticSeatData(StaticSeatTracker.Actor actor, boolean mountGround) {
        this.actor = actor;
        this.mountGround = mountGround;
    }

    public boolean prepare(BoarPlayer player, PlayerAuthInputPacket packet) {
        if (this.declinedExit) {
            player.staticSeat = null;
            player.getMovementTrace().log("path: static seat, retired previously declined exit");
            return false;
        }
        if (this.actor.rotationChanged && StaticSeatTracker.hasHorizontalSeatOffset(player)) {
            player.staticSeat = null;
            player.getMovementTrace().log("path: static seat, retired angular interpolation");
            return false;
        }

        Set<PlayerAuthInputData> input = packet.getInputData();
        // The |= keeps an earlier request alive across later packets that lack these inputs.
        this.leaveRequested |= input.contains(PlayerAuthInputData.JUMPING)
                || input.contains(PlayerAuthInputData.START_JUMPING)
                || input.contains(PlayerAuthInputData.SNEAKING)
                || input.contains(PlayerAuthInputData.START_SNEAKING);

        Vector3f position = packet.getPosition();
        boolean atSeatPosition = this.atSeatPosition(player, position);
        // Runs after atSeatPosition so that seatOrigin uses the holdUnrotated value it has just
        // set.
        this.hold(player);

        // A leave request alone does not release the player while the client still reports a seat
        // pose; the exit is tried only once the client has moved off it.
        if (this.serverCleared || this.leaveRequested && !atSeatPosition) {
            StaticSeatExit.Result exit = StaticSeatExit.select(player, this.actor);
            if (exit != null) {
                player.staticSeat = null;
                player.setPos(new Vec3(
                        exit.origin().x,
                        exit.origin().y - player.getYOffset(),
                        exit.origin().z
                ));
                player.nativeOriginY = exit.origin().y;
                player.getMovementTrace().log("path: static seat, consumed exit candidate=" + exit.candidate()
                        + " origin=" + exit.origin());
                return false;
            }

            // The player is still held this tick, but the next prepare retires the seat.
            this.declinedExit = true;
            player.getMovementTrace().log("path: static seat, declined unknown exit geometry");
        }

        this.heldTick = player.tick;
        // A mismatch means the player was held although the client position matched neither
        // accepted seat pose.
        this.heldMismatch = !atSeatPosition;
        player.getMovementTrace().log("path: static seat, held mismatch=" + this.heldMismatch);
        return true;
    }

    public boolean heldThisTick(BoarPlayer player) {
        return this.heldTick == player.tick;
    }

    public boolean mismatchedThisTick(BoarPlayer player) {
        return this.heldThisTick(player) && this.heldMismatch;
    }

    /**
     * Snaps the player to the seat, storing the position as the seat y minus the y offset. It
     * zeroes carried velocity and takes the ground state recorded when the seat was created.
     */
    public void hold(BoarPlayer player) {
        Vector3f seat = this.seatOrigin(player);
        player.setPos(new Vec3(
                seat.getX(),
                seat.getY() - player.getYOffset(),
                seat.getZ()
        ));
        player.nativeOriginY = seat.getY();
        player.clearMovementForImmobileInput();
        player.lastTickFinalVelocity = Vec3.ZERO.clone();
        player.onGround = this.mountGround;
    }

    private Vector3f seatOrigin(BoarPlayer player) {
        return this.holdUnrotated
                ? this.actor.origin.add(player.seatOffset)
                : StaticSeatExit.seatOrigin(this.actor, player.seatOffset);
    }

    private boolean atSeatPosition(BoarPlayer player, Vector3f position) {
        boolean unrotated = samePosition(position, this.actor.origin.add(player.seatOffset));
        boolean rotated = samePosition(position, StaticSeatExit.seatOrigin(this.actor, player.seatOffset));
        if (rotated && !unrotated) {
            this.renderedPoseObserved = true;
        }
        // Example: a client at origin plus offset but not at the rotated point, before any
        // rotated-only report, gets holdUnrotated true and is held at the unrotated point. After a
        // rotated-only report, the same position counts as a mismatch.
        this.holdUnrotated = !rotated && !this.renderedPoseObserved && unrotated;
        return rotated || this.holdUnrotated;
    }

    private static boolean samePosition(Vector3f position, Vector3f expected) {
        // Uses exact float equality; a null position never matches.
        return position != null
                && position.getX() == expected.getX()
                && position.getY() == expected.getY()
                && position.getZ() == expected.getZ();
    }
}
