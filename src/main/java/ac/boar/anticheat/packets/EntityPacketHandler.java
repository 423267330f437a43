package ac.boar.anticheat.packets;

import ac.boar.anticheat.ack.types.AddEntityAck;
import ac.boar.anticheat.ack.types.EntityAttributesAck;
import ac.boar.anticheat.ack.types.EntityDataAck;
import ac.boar.anticheat.ack.types.EntityDeathAck;
import ac.boar.anticheat.ack.types.EntityInterpolateAck;
import ac.boar.anticheat.ack.types.EntityRemoveAck;
import ac.boar.anticheat.ack.types.FollowerMotionAck;
import ac.boar.anticheat.ack.types.FollowerMoveAck;
import ac.boar.anticheat.ack.types.MobEffectAck;
import ac.boar.anticheat.ack.types.PassengerLinkAck;
import ac.boar.anticheat.ack.types.SeatOffsetAck;
import ac.boar.anticheat.ack.types.VehicleClearAck;
import ac.boar.anticheat.ack.types.VehicleMotionAck;
import ac.boar.anticheat.ack.types.VehicleSetAck;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.data.effect.Effect;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.VehicleData;
import ac.boar.anticheat.player.data.VehicleType;
import ac.boar.anticheat.util.EntityMovementFlags;
import ac.boar.anticheat.util.math.Vec3;
import ac.boar.mappings.entity.EntityType;

import java.util.EnumMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataMap;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityEventType;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityLinkData;
import org.cloudburstmc.protocol.bedrock.packet.AddEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.AddPlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.bedrock.packet.ChangeDimensionPacket;
import org.cloudburstmc.protocol.bedrock.packet.EntityEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.MobEffectPacket;
import org.cloudburstmc.protocol.bedrock.packet.MoveEntityAbsolutePacket;
import org.cloudburstmc.protocol.bedrock.packet.MoveEntityDeltaPacket;
import org.cloudburstmc.protocol.bedrock.packet.MovePlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.RemoveEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityLinkPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityMotionPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAttributesPacket;

/**
 * Entity, link, motion, effect and dimension packets on their way to the client. What they change
 * of a tracked entity is queued as acks and applied once the client has seen it; only what was
 * sent (new pending entities, the wire pose, the server position, removal) is kept at once.
 */
public final class EntityPacketHandler {
    private EntityPacketHandler() {
    }

    public static void handle(BoarPlayer player, BedrockPacket packet) {
        switch (packet) {
            case AddEntityPacket add -> addEntity(player, add);
            case AddPlayerPacket add -> player.playerUniqueIds.add(add.getUniqueEntityId());
            case RemoveEntityPacket remove -> removeEntity(player, remove.getUniqueEntityId());
            case SetEntityDataPacket data -> entityData(player, data.getRuntimeEntityId(), data.getMetadata());
            case UpdateAttributesPacket attributes -> {
                EntityCache entity = sent(player, attributes.getRuntimeEntityId());
                if (entity != null) {
                    player.queueAcknowledgment(new EntityAttributesAck(List.copyOf(attributes.getAttributes()), entity));
                }
            }
            case MobEffectPacket effect -> mobEffect(player, effect);
            case EntityEventPacket event -> {
                // The player's own death carries no entity.
                EntityCache entity = sent(player, event.getRuntimeEntityId());
                if ((entity != null || event.getRuntimeEntityId() == player.runtimeEntityId) && event.getType() == EntityEventType.DEATH) {
                    player.queueAcknowledgment(new EntityDeathAck(entity));
                }
            }
            case SetEntityLinkPacket link -> link(player, link.getEntityLink());
            case MoveEntityAbsolutePacket move -> {
                player.staticSeatTracker.movement(player, move);
                Vector3f rotation = move.getRotation();
                move(player, move.getRuntimeEntityId(), move.getPosition(),
                        EntityMovementFlags.wireByteAngle(rotation.getX()), EntityMovementFlags.wireByteAngle(rotation.getY()),
                        EntityMovementFlags.wireByteAngle(rotation.getZ()), move.isOnGround(), true, move.isTeleported(), move.isForceMove());
            }
            case MoveEntityDeltaPacket move -> {
                player.staticSeatTracker.movement(player, move);
                moveDelta(player, move);
            }
            case MovePlayerPacket move -> {
                player.staticSeatTracker.movement(player, move);
                // The player's own moves are teleports (ServerPacketHandler); head rotation moves
                // nothing.
                if (move.getRuntimeEntityId() != player.runtimeEntityId && move.getMode() != MovePlayerPacket.Mode.HEAD_ROTATION) {
                    Vector3f rotation = move.getRotation();
                    boolean teleport = move.getMode() == MovePlayerPacket.Mode.TELEPORT || move.getMode() == MovePlayerPacket.Mode.RESPAWN;
                    move(player, move.getRuntimeEntityId(), move.getPosition(), rotation.getX(), rotation.getY(), rotation.getZ(),
                            move.isOnGround(), false, teleport, false);
                }
            }
            case SetEntityMotionPacket motion -> {
                player.staticSeatTracker.movement(player, motion);
                motion(player, motion);
            }
            case ChangeDimensionPacket ignored -> player.staticSeatTracker.resetSent(player);
            default -> {
            }
        }
    }

    /**
     * A tracked entity is created pending until the client acknowledges the spawn; the spawn is
     * also its first follower move, and its embedded links follow it.
     */
    private static void addEntity(BoarPlayer player, AddEntityPacket packet) {
        EntityType type = EntityType.of(packet.getIdentifier());
        EntityCache entity = type == null || packet.getRuntimeEntityId() == player.runtimeEntityId ? null : create(player, type, packet);
        // After the cache is registered, so the tracker leaves tracked entities alone.
        player.staticSeatTracker.spawn(player, packet);
        if (entity == null) {
            return;
        }

        player.queueAcknowledgment(new AddEntityAck(entity));
        player.queueAcknowledgment(new FollowerMoveAck(entity, System.nanoTime(), entity.getWireX(), entity.getWireY(), entity.getWireZ(),
                entity.getWirePitch(), entity.getWireYaw(), entity.getWireHeadYaw(), false, true, false, false));
        for (EntityLinkData link : packet.getEntityLinks()) {
            link(player, link);
        }
    }

    /**
     * In the order the cache's first uses need: ids and offset, the server position before init
     * (which copies it), current placed at the spawn, then the data that sizes it, attributes,
     * rotation and the wire pose.
     */
    private static EntityCache create(BoarPlayer player, EntityType type, AddEntityPacket packet) {
        long runtimeId = packet.getRuntimeEntityId();
        EntityCache entity = new EntityCache(player, type, type.definition(), runtimeId);
        entity.setUniqueId(packet.getUniqueEntityId());
        entity.affectedByOffset = type.definition().offset() != 0;

        // Wire positions are actor positions; the entity stands its Y offset below.
        Vector3f position = packet.getPosition();
        Vec3 spawn = new Vec3(position.getX(), position.getY() - entity.getYOffset(), position.getZ());
        entity.setServerPosition(spawn);
        entity.init();
        entity.interpolate(spawn.clone(), false);
        entity.setMetadata(copy(packet.getMetadata()));
        entity.setAttributes(packet.getAttributes());

        float pitch = packet.getRotation() == null ? 0 : packet.getRotation().getX();
        float yaw = packet.getRotation() == null ? 0 : packet.getRotation().getY();
        float headYaw = packet.getHeadRotation();
        entity.applyRotation(pitch, yaw, headYaw);
        entity.setActorPitch(pitch);
        entity.setActorYaw(yaw);
        entity.setActorHeadYaw(headYaw);
        entity.setWireX(position.getX());
        entity.setWireY(position.getY());
        entity.setWireZ(position.getZ());
        entity.setWirePitch(pitch);
        entity.setWireYaw(yaw);
        entity.setWireHeadYaw(headYaw);

        entity.getHorseJumpEffect().trackSpawn();
        // The same entity sent again, removed or not, keeps its immobility; only a fresh one may
        // clear it.
        EntityCache previous = player.compensatedWorld.getPendingEntities().getOrDefault(runtimeId, player.compensatedWorld.getEntity(runtimeId));
        if (previous != null && previous.getUniqueId() == entity.getUniqueId()) {
            entity.setHorseImmobility(previous.getHorseImmobility());
        } else {
            entity.getHorseImmobility().prepareFreshSpawn();
        }
        player.compensatedWorld.getPendingEntities().put(runtimeId, entity);
        return entity;
    }

    private static void removeEntity(BoarPlayer player, long uniqueId) {
        player.playerUniqueIds.remove(uniqueId);
        player.staticSeatTracker.remove(player, uniqueId);
        EntityCache entity = sentByUniqueId(player, uniqueId);
        if (entity == null) {
            return;
        }
        entity.setRemovalSent(true);
        player.queueAcknowledgment(new EntityRemoveAck(uniqueId, entity, player.getTeleportUtil().getLastTeleportSince(Long.MIN_VALUE)));
    }

    /**
     * The player's own flags and seat offset, or a tracked entity's data.
     */
    private static void entityData(BoarPlayer player, long runtimeId, EntityDataMap metadata) {
        if (runtimeId == player.runtimeEntityId) {
            if (metadata.getFlags() != null) {
                player.queueAcknowledgment(new EntityDataAck(null, copy(metadata)));
            }
            Vector3f seatOffset = metadata.get(EntityDataTypes.SEAT_OFFSET);
            if (seatOffset != null) {
                player.queueAcknowledgment(new SeatOffsetAck(seatOffset));
            }
            return;
        }
        EntityCache entity = sent(player, runtimeId);
        if (entity != null) {
            player.queueAcknowledgment(new EntityDataAck(entity, copy(metadata)));
        }
    }

    /**
     * Only a horse's jump boost is tracked. The input counter and its epoch at send time measure how
     * uncertain the effect's remaining duration is once acknowledged.
     */
    private static void mobEffect(BoarPlayer player, MobEffectPacket packet) {
        EntityCache entity = sent(player, packet.getRuntimeEntityId());
        if (entity == null || entity.getVehicleType() != VehicleType.HORSE) {
            return;
        }
        player.queueAcknowledgment(new MobEffectAck(Effect.fromId(packet.getEffectId()), packet.getEvent(), packet.getAmplifier(),
                packet.getDuration(), entity, player.tick, player.acceptedInputEpoch));
    }

    /**
     * A static seat takes its own links. Otherwise the vehicle's passengers change, and a link of
     * this player starts or ends its ride after that.
     */
    private static void link(BoarPlayer player, EntityLinkData link) {
        if (player.staticSeatTracker.link(player, link)) {
            return;
        }
        boolean remove = link.getType() == EntityLinkData.Type.REMOVE;
        boolean own = link.getTo() == player.uniqueEntityId;
        EntityCache vehicle = sentByUniqueId(player, link.getFrom());
        if (vehicle != null) {
            player.queueAcknowledgment(new PassengerLinkAck(vehicle.getRuntimeId(), link.getTo(), own || player.playerUniqueIds.contains(link.getTo()),
                    remove, link.getVehicleAngularVelocity()));
        }
        if (!own) {
            return;
        }
        if (remove) {
            player.queueAcknowledgment(new VehicleClearAck(player.getTeleportUtil().getLastTeleportSince(Long.MIN_VALUE)));
        } else if (vehicle != null) {
            player.queueAcknowledgment(new VehicleSetAck(vehicle.getRuntimeId(), vehicle.getUniqueId(), player.tick, System.nanoTime()));
        }
    }

    /**
     * Absent axes stay null in the interpolation ack and are taken from the last wire value for the
     * follower history. Angles travel as bytes.
     */
    private static void moveDelta(BoarPlayer player, MoveEntityDeltaPacket packet) {
        Set<MoveEntityDeltaPacket.Flag> flags = packet.getFlags();
        EntityCache entity = sent(player, packet.getRuntimeEntityId());
        if (entity == null) {
            return;
        }
        Float x = flags.contains(MoveEntityDeltaPacket.Flag.HAS_X) ? packet.getX() : null;
        Float y = flags.contains(MoveEntityDeltaPacket.Flag.HAS_Y) ? packet.getY() : null;
        Float z = flags.contains(MoveEntityDeltaPacket.Flag.HAS_Z) ? packet.getZ() : null;
        Float pitch = flags.contains(MoveEntityDeltaPacket.Flag.HAS_PITCH) ? EntityMovementFlags.wireByteAngle(packet.getPitch()) : null;
        Float yaw = flags.contains(MoveEntityDeltaPacket.Flag.HAS_YAW) ? EntityMovementFlags.wireByteAngle(packet.getYaw()) : null;
        Float headYaw = flags.contains(MoveEntityDeltaPacket.Flag.HAS_HEAD_YAW) ? EntityMovementFlags.wireByteAngle(packet.getHeadYaw()) : null;
        queueMove(player, entity, x, y, z, pitch, yaw, headYaw, flags.contains(MoveEntityDeltaPacket.Flag.ON_GROUND), true,
                flags.contains(MoveEntityDeltaPacket.Flag.TELEPORTING), flags.contains(MoveEntityDeltaPacket.Flag.FORCE_MOVE_LOCAL_ENTITY));
    }

    private static void move(BoarPlayer player, long runtimeId, Vector3f position, float pitch, float yaw, float headYaw,
                             boolean onGround, boolean fromMoveActor, boolean teleport, boolean forceMoveLocal) {
        EntityCache entity = sent(player, runtimeId);
        if (entity != null) {
            queueMove(player, entity, position.getX(), position.getY(), position.getZ(), pitch, yaw, headYaw, onGround,
                    fromMoveActor, teleport, forceMoveLocal);
        }
    }

    /**
     * Wire values are actor space; the interpolation ack and the server position are entity
     * space. A teleport lands at once, everything else is interpolated.
     */
    private static void queueMove(BoarPlayer player, EntityCache entity, Float x, Float y, Float z, Float pitch, Float yaw,
                                  Float headYaw, boolean onGround, boolean fromMoveActor, boolean teleport, boolean forceMoveLocal) {
        if (x != null) entity.setWireX(x);
        if (y != null) entity.setWireY(y);
        if (z != null) entity.setWireZ(z);
        if (pitch != null) entity.setWirePitch(pitch);
        if (yaw != null) entity.setWireYaw(yaw);
        if (headYaw != null) entity.setWireHeadYaw(headYaw);
        float offset = entity.getYOffset();
        entity.setServerPosition(new Vec3(entity.getWireX(), entity.getWireY() - offset, entity.getWireZ()));

        EntityInterpolateAck interpolate = new EntityInterpolateAck(entity, x, y == null ? null : y - offset, z, pitch, yaw, headYaw,
                !teleport, false, fromMoveActor, teleport, forceMoveLocal, false, onGround);
        player.queueAcknowledgment(interpolate);
        player.queueAcknowledgment(new FollowerMoveAck(entity, System.nanoTime(), entity.getWireX(), entity.getWireY(), entity.getWireZ(),
                entity.getWirePitch(), entity.getWireYaw(), entity.getWireHeadYaw(), onGround, false, interpolate.ordinaryActorMove(), false));
    }

    /**
     * Motion of this player's vehicle feeds its prediction; motion of any other entity is a
     * follower update. The packet carries no ground state, so a pushed entity counts as airborne.
     */
    private static void motion(BoarPlayer player, SetEntityMotionPacket packet) {
        EntityCache entity = sent(player, packet.getRuntimeEntityId());
        if (entity == null) {
            return;
        }
        VehicleData ride = player.vehicleData;
        if (ride != null && ride.isMountedEntity(entity)) {
            player.queueAcknowledgment(new VehicleMotionAck(entity, new Vec3(packet.getMotion())));
        } else {
            player.queueAcknowledgment(new FollowerMotionAck(System.nanoTime(), false, entity));
        }
    }

    /**
     * The newest entity sent under this runtime id, null when none is tracked or its removal was
     * sent.
     */
    private static EntityCache sent(BoarPlayer player, long runtimeId) {
        EntityCache entity = player.compensatedWorld.getPendingEntities().get(runtimeId);
        if (entity == null) {
            entity = player.compensatedWorld.getEntity(runtimeId);
        }
        return entity == null || entity.isRemovalSent() ? null : entity;
    }

    private static EntityCache sentByUniqueId(BoarPlayer player, long uniqueId) {
        return Stream.concat(player.compensatedWorld.getPendingEntities().values().stream(), player.compensatedWorld.getEntities().values().stream())
                .filter(entity -> entity.getUniqueId() == uniqueId && !entity.isRemovalSent())
                .findFirst().orElse(null);
    }

    /**
     * The packet's map may be reused by its sender, so the ack keeps its own copy.
     */
    private static EntityDataMap copy(EntityDataMap metadata) {
        EntityDataMap copy = new EntityDataMap();
        copy.putAll(metadata);
        if (metadata.getFlags() != null) {
            copy.putFlags(new EnumMap<>(metadata.getFlags()));
        }
        return copy;
    }
}
