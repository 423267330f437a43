/*
 * Acknowledgment record for an entity position and rotation update. The coordinates and angles are
 * boxed Float fields, so each may be null. The boolean flags record how the update arrived and how
 * it should be applied. The helper methods derive a copy or a view from these components and never
 * change the record.
 */
package ac.boar.anticheat.ack.types;

import ac.boar.anticheat.ack.Acknowledgment;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.player.data.VehicleType;

public record EntityInterpolateAck(EntityCache entity, Float posX, Float posY, Float posZ, Float pitch,
                                    Float yaw, Float headYaw, boolean lerp,
                                    boolean afterRideClearedInList, boolean fromMoveActorPacket,
                                    boolean teleport, boolean forceMoveLocal, boolean forceCompletion,
                                    boolean onGround) implements Acknowledgment {
    /**
     * Returns a copy identical in every component except afterRideClearedInList, which is forced
     * to true.
     */
    public EntityInterpolateAck withRideClearedInList() {
        return new EntityInterpolateAck(entity, posX, posY, posZ, pitch, yaw, headYaw, lerp, true,
            fromMoveActorPacket, teleport, forceMoveLocal, forceCompletion, onGround);
    }

    /**
     * Gives the entity only when its vehicle type is BOAT, else null; entity must be non-null
     * here.
     */
    public EntityCache boat() {
        return entity.getVehicleType() == VehicleType.BOAT
            ? entity : null;
    }

    /**
     * Same check as boat() but for HORSE; entity must be non-null.
     */
    public EntityCache horse() {
        return entity.getVehicleType() == VehicleType.HORSE
            ? entity : null;
    }

    /**
     * True only for a move-actor-packet update that is neither a teleport nor a forced local move;
     * e.g. fromMoveActorPacket=true, teleport=false, forceMoveLocal=true gives false.
     */
    public boolean ordinaryActorMove() {
        return fromMoveActorPacket && !teleport && !forceMoveLocal;
    }
}
