/*
 * Acknowledgment record for a follower entity move. It holds the send time in nanoseconds,
 * position, rotation, ground state and three flags, and primitive floats mean no component can be
 * null.
 */
package ac.boar.anticheat.ack.types;

import ac.boar.anticheat.ack.Acknowledgment;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.player.data.VehicleType;

public record FollowerMoveAck(EntityCache entity, long sentNs, float x, float y, float z,
                               float pitch, float yaw, float headYaw, boolean onGround,
                               boolean addedActor,
                               boolean ordinaryActorMove,
                               boolean afterRideClearedInList) implements Acknowledgment {
    /**
     * Copy with afterRideClearedInList set to true and every other component kept as is.
     */
    public FollowerMoveAck withRideClearedInList() {
        return new FollowerMoveAck(entity, sentNs, x, y, z, pitch, yaw, headYaw, onGround,
            addedActor, ordinaryActorMove, true);
    }

    /**
     * Entity if its vehicle type is BOAT, otherwise null; entity must be non-null.
     */
    public EntityCache boat() {
        return entity.getVehicleType() == VehicleType.BOAT
            ? entity : null;
    }
}
