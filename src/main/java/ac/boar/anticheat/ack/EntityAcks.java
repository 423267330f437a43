package ac.boar.anticheat.ack;

import ac.boar.anticheat.ack.types.AddEntityAck;
import ac.boar.anticheat.ack.types.EntityDataAck;
import ac.boar.anticheat.ack.types.EntityInterpolateAck;
import ac.boar.anticheat.ack.types.EntityRemoveAck;
import ac.boar.anticheat.ack.types.FollowerMotionAck;
import ac.boar.anticheat.ack.types.FollowerMoveAck;
import ac.boar.anticheat.ack.types.MobEffectAck;
import ac.boar.anticheat.ack.types.PassengerLinkAck;
import ac.boar.anticheat.ack.types.VehicleClearAck;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.compensated.world.CompensatedWorldImpl;
import ac.boar.anticheat.data.effect.Effect;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.VehicleData;
import ac.boar.anticheat.player.data.VehicleType;
import ac.boar.anticheat.prediction.vehicle.FollowerHistory;
import ac.boar.anticheat.prediction.vehicle.VehicleTicker;

import org.cloudburstmc.protocol.bedrock.packet.MobEffectPacket;

/**
 * Applies the entity acks to the entity cache once the client has seen their packets. group is
 * the echoed stack's id and replyNs the time its echo arrived, the moment the client is taken to
 * have handled the packets.
 */
public final class EntityAcks {
    // Server updates go out on a 50 ms tick grid; a send time names its tick.
    private static final long SERVER_TICK_NS = 50_000_000L;

    private EntityAcks() {
    }

    /**
     * The client now shows the entity: it leaves the pending map, and a fresh spawn ends the
     * horse's immobility races. A horse spawns on the ground.
     */
    public static void add(BoarPlayer player, AddEntityAck ack) {
        EntityCache entity = ack.entity();
        CompensatedWorldImpl world = player.compensatedWorld;
        world.getPendingEntities().remove(entity.getRuntimeId(), entity);
        world.getEntities().put(entity.getRuntimeId(), entity);
        entity.getHorseImmobility().acceptSpawn();
        if (entity.getVehicleType() == VehicleType.HORSE) {
            entity.getHorseGround().spawnOnGround();
        }
    }

    /**
     * The effect counts as sent on the input counted at send time only while the input epoch is
     * unchanged; after skipped inputs the counters are not comparable.
     */
    public static void mobEffect(BoarPlayer player, MobEffectAck ack) {
        if (ack.horse() == null || ack.effect() != Effect.JUMP_BOOST) {
            return;
        }
        if (ack.event() == MobEffectPacket.Event.REMOVE) {
            ack.horse().getHorseJumpEffect().remove();
        } else if (ack.event() == MobEffectPacket.Event.ADD || ack.event() == MobEffectPacket.Event.MODIFY) {
            long effectInput = ack.sentInputEpoch() == player.acceptedInputEpoch ? ack.sentInput() : -1;
            ack.horse().getHorseJumpEffect().update(ack.amplifier(), ack.duration(), effectInput, player.tick);
        }
    }

    /**
     * The client ignores ordinary moves of an entity it moves itself: only the acknowledged target
     * is kept. Teleports and forced moves still move it, and after a ride clear in the same stack
     * the entity is no longer its own. A lerped rotation is absorbed over the interpolation steps,
     * a teleport's at once.
     */
    public static void interpolate(BoarPlayer player, EntityInterpolateAck ack) {
        EntityCache entity = ack.entity();
        VehicleData ride = player.vehicleData;
        boolean ownEntity = !ack.afterRideClearedInList() && (entity.isLocallySimulatedBoat()
                || ride != null && ride.isMountedEntity(entity) && VehicleTicker.clientSimulates(player, ride));
        boolean applyCurrent = !ownEntity || ack.teleport() || ack.forceMoveLocal();
        entity.interpolate(ack.posX(), ack.posY(), ack.posZ(), ack.lerp(), applyCurrent);
        entity.applyRotation(ack.pitch(), ack.yaw(), ack.headYaw());
        if (applyCurrent && !ack.lerp()) {
            // Nothing is left to step toward after a teleport.
            entity.getCurrent().getInterpolator().clear();
            entity.setPendingServerAngles(null);
            entity.setActorPitch(entity.getPitch());
            entity.setActorYaw(entity.getYaw());
        } else if (applyCurrent && (ack.pitch() != null || ack.yaw() != null || ack.headYaw() != null)) {
            entity.setPendingServerAngles(new EntityCache.ServerAngles(entity.getPitch(), entity.getYaw(), entity.getHeadYaw()));
        }

        EntityCache horse = ack.horse();
        if (horse != null) {
            horse.getHorseGround().serverMove(ack.onGround(), ack.teleport() || ack.forceMoveLocal());
        }
        // A forced move of the ridden horse is taken by the horse ticker, unless its completion
        // was seen first.
        if (ride != null && ride.matchesForcedHorseEntity(entity)) {
            if (ack.forceMoveLocal()) {
                ride.horseForcedMove = new VehicleData.HorseForcedMove(entity.getAcknowledgedPositionTarget(), entity.getYaw(), ack.onGround());
                ride.horseForcedCompletionSeen = false;
            }
            if (ack.forceCompletion()) {
                ride.horseForcedCompletionSeen = true;
            }
        }
    }

    /**
     * Files the move in the entity's follower history (actor space), made on its first move. A
     * history under local control takes no server moves. Ordinary moves also time the server's
     * tick grid.
     */
    public static void followerMove(BoarPlayer player, FollowerMoveAck ack, long group, long replyNs) {
        EntityCache entity = ack.entity();
        FollowerHistory history = entity.getFollowerHistory();
        if (history == null) {
            history = new FollowerHistory(replyNs, ack.x(), ack.y(), ack.z(), ack.pitch(), ack.yaw(), player.arrivalClock);
            entity.setFollowerHistory(history);
        }
        if (ack.ordinaryActorMove()) {
            player.arrivalClock.observe(replyNs, ack.sentNs() / SERVER_TICK_NS);
        }
        if (history.isLocallyPredicted()) {
            return;
        }
        history.addMove(replyNs, earlyHandleNs(player, ack.sentNs(), replyNs), group, ack.sentNs(), replyNs,
                ack.x(), ack.y(), ack.z(), ack.pitch(), ack.yaw(), ack.onGround(), ack.addedActor());
        entity.setActorHeadYaw(ack.headYaw());
        entity.setActorOnGround(ack.onGround());
    }

    /**
     * A motion reuses the last move's pose, so it needs a move since the history was made or
     * reset (latestMoveDistanceSquared is infinite without one).
     */
    public static void followerMotion(BoarPlayer player, FollowerMotionAck ack, long group, long replyNs) {
        FollowerHistory history = ack.entity().getFollowerHistory();
        if (history == null || history.isLocallyPredicted() || history.latestMoveDistanceSquared(0, 0, 0) == Float.POSITIVE_INFINITY) {
            return;
        }
        player.arrivalClock.observe(replyNs, ack.sentNs() / SERVER_TICK_NS);
        history.addMotion(replyNs, earlyHandleNs(player, ack.sentNs(), replyNs), group, ack.sentNs(), replyNs, ack.onGround());
    }

    /**
     * An input that arrived between send and echo may have left the client after it handled the
     * packet, so that input's arrival is the earliest handle time. Without one there is no earlier
     * time, and replyNs turns the fork off.
     */
    private static long earlyHandleNs(BoarPlayer player, long sentNs, long replyNs) {
        return player.inputArrivalNs > sentNs ? player.inputArrivalNs : replyNs;
    }

    /**
     * The vehicle's passengers and angular velocity change, which may change who controls a horse.
     * The player added back to its horse undoes a local leave.
     */
    public static void passengerLink(BoarPlayer player, PassengerLinkAck ack) {
        EntityCache vehicle = player.compensatedWorld.getEntity(ack.vehicleRuntimeId());
        if (vehicle == null) {
            return;
        }
        if (ack.remove()) {
            vehicle.removePassenger(ack.riderUniqueId());
        } else {
            vehicle.addPassenger(ack.riderUniqueId(), ack.riderIsPlayer());
        }
        vehicle.setBoatAngularVelocity(ack.angularVelocity());
        vehicle.getHorseGround().controlTransition();
        if (!ack.remove() && ack.riderUniqueId() == player.uniqueEntityId) {
            vehicle.getHorseGround().remount();
        }
    }

    /**
     * The entity leaves the world and every vehicle it rode. Removing the player's own vehicle ends
     * the ride as a link removal would, with the teleport known at the removal.
     */
    public static void remove(BoarPlayer player, EntityRemoveAck ack) {
        EntityCache entity = ack.entity();
        CompensatedWorldImpl world = player.compensatedWorld;
        world.getEntities().remove(entity.getRuntimeId(), entity);
        world.getPendingEntities().remove(entity.getRuntimeId(), entity);
        for (EntityCache vehicle : world.getEntities().values()) {
            vehicle.removePassenger(ack.uniqueEntityId());
        }
        VehicleData ride = player.vehicleData;
        if (ride != null && ride.isMountedEntity(entity)) {
            RideAcks.clear(player, new VehicleClearAck(ack.lastTeleport()));
        }
    }

    /**
     * A tracked entity's data (size, flags, seat index, buoyancy), whose tamed and saddled flags
     * decide who controls a horse; or the player's own flags.
     */
    public static void metadata(BoarPlayer player, EntityDataAck ack) {
        EntityCache entity = ack.entity();
        if (entity == null) {
            player.getFlagTracker().set(ack.metadata().getFlags());
            return;
        }
        entity.setMetadata(ack.metadata());
        entity.getHorseGround().controlTransition();
    }
}
