/*
 * Applies one echoed stack by matching each ack's type and handing it to the compensated world,
 * the entity and ride helpers or the teleport util, or by writing player fields directly. The list
 * is walked in order, and order changes results: a ride clear changes how the entity moves after
 * it in the same list are applied. Types with no case fall to the default and change nothing.
 */
package ac.boar.anticheat.ack;

import ac.boar.anticheat.ack.types.AddEntityAck;
import ac.boar.anticheat.ack.types.ChunkLoadAck;
import ac.boar.anticheat.ack.types.DimensionSwitchAck;
import ac.boar.anticheat.ack.types.EntityAttributesAck;
import ac.boar.anticheat.ack.types.EntityDataAck;
import ac.boar.anticheat.ack.types.EntityDeathAck;
import ac.boar.anticheat.ack.types.EntityInterpolateAck;
import ac.boar.anticheat.ack.types.EntityRemoveAck;
import ac.boar.anticheat.ack.types.FollowerMotionAck;
import ac.boar.anticheat.ack.types.FollowerMoveAck;
import ac.boar.anticheat.ack.types.MobEffectAck;
import ac.boar.anticheat.ack.types.PassengerLinkAck;
import ac.boar.anticheat.ack.types.PlayerMotionAck;
import ac.boar.anticheat.ack.types.RespawnAck;
import ac.boar.anticheat.ack.types.SeatOffsetAck;
import ac.boar.anticheat.ack.types.StaticSeatAck;
import ac.boar.anticheat.ack.types.SubChunkLoadAck;
import ac.boar.anticheat.ack.types.VehicleClearAck;
import ac.boar.anticheat.ack.types.VehicleMotionAck;
import ac.boar.anticheat.ack.types.VehicleSetAck;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.teleport.data.TeleportData;

import java.util.List;

/**
 * Applies the acks of one echoed latency stack, in the order they were queued.
 */
public final class AckApplier {
    /**
     * Only the static apply is used, so no instance is made.
     */
    private AckApplier() {
    }

    /**
     * group is the stack's id and replyNs the time its echo arrived.
     */
    public static void apply(BoarPlayer player, List<Acknowledgment> acks, long group, long replyNs) {
        // Moves acknowledged after a ride clear in the same stack are marked as such.
        boolean rideCleared = false;
        // Queue order is kept: a later ack in the list sees the state left by the earlier ones.
        for (Acknowledgment ack : acks) {
            switch (ack) {
                case ChunkLoadAck chunk -> player.compensatedWorld.loadChunk(chunk);
                case SubChunkLoadAck chunk -> player.compensatedWorld.loadSubChunk(chunk);
                case DimensionSwitchAck change -> {
                    player.compensatedWorld.setDimension(change.dimension());
                    // One pending switch is settled per acknowledged switch.
                    player.pendingDimensionSwitches--;
                    // Until the client reports the new dimension loaded.
                    player.inLoadingScreen = true;
                }
                case AddEntityAck add -> EntityAcks.add(player, add);
                case EntityAttributesAck attributes -> attributes.entity().setAttributes(attributes.attributes());
                case MobEffectAck effect -> EntityAcks.mobEffect(player, effect);
                // After a clear earlier in this list, the marked move makes EntityAcks.interpolate
                // stop treating the entity as one the player moves itself, so the server position
                // is applied.
                case EntityInterpolateAck move -> EntityAcks.interpolate(player, rideCleared ? move.withRideClearedInList() : move);
                case FollowerMoveAck move -> EntityAcks.followerMove(player, rideCleared ? move.withRideClearedInList() : move, group, replyNs);
                case FollowerMotionAck motion -> EntityAcks.followerMotion(player, motion, group, replyNs);
                case PassengerLinkAck link -> EntityAcks.passengerLink(player, link);
                case EntityRemoveAck remove -> EntityAcks.remove(player, remove);
                case VehicleMotionAck motion -> {
                    motion.entity().setAcknowledgedMotion(motion.motion().clone());
                    // Stamps the player's tick at the moment the motion is acknowledged.
                    motion.entity().setAcknowledgedMotionTick(player.tick);
                }
                case VehicleSetAck set -> RideAcks.set(player, set);
                case VehicleClearAck clear -> {
                    RideAcks.clear(player, clear);
                    // Set after the clear, so only acks that follow it in the list are affected,
                    // never those before it.
                    rideCleared = true;
                }
                // Without an entity, the player's own death.
                case EntityDeathAck death when death.entity() == null -> player.dead = true;
                case EntityDeathAck death -> RideAcks.death(player, death);
                // A respawn seen before a death in the same list is overwritten by that death.
                case RespawnAck ignored -> player.dead = false;
                case SeatOffsetAck seat -> player.seatOffset = seat.seatOffset();
                case PlayerMotionAck motion -> player.acknowledgedMotion = motion.motion().clone();
                case StaticSeatAck seat -> player.staticSeatTracker.acknowledge(player, seat);
                case TeleportData teleport -> player.getTeleportUtil().accept(teleport);
                case EntityDataAck data -> EntityAcks.metadata(player, data);
                // Ack types without a case here leave the state unchanged.
                default -> {
                }
            }
        }
    }
}
