/*
 * Tracks server-spawned entities whose identifiers are configured as static seats, in two stages.
 * Server packets update the sent maps at once and queue StaticSeatAck entries. acknowledge applies
 * each entry to the visible maps only when it comes back, so seating follows what the client has
 * already been shown. An epoch, bumped by resetSent, discards entries from before a reset, and a
 * per-spawn serial stops a late older spawn from replacing a newer one. LINK entries create the
 * player's StaticSeatData, while unlink, removal, movement and rotation either flag it for an exit
 * or drop it.
 */
package ac.boar.anticheat.player.data;

import ac.boar.anticheat.Boar;
import ac.boar.anticheat.ack.types.StaticSeatAck;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.util.EntityMovementFlags;
import ac.boar.anticheat.util.MathUtil;

import java.util.HashMap;
import java.util.Map;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityLinkData;
import org.cloudburstmc.protocol.bedrock.packet.AddEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.bedrock.packet.MoveEntityAbsolutePacket;
import org.cloudburstmc.protocol.bedrock.packet.MoveEntityDeltaPacket;
import org.cloudburstmc.protocol.bedrock.packet.MovePlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityMotionPacket;

public final class StaticSeatTracker {
    /**
     * One spawned seat entity. origin and yaw stay as spawned, and later movement is compared
     * against them instead of being applied.
     */
    public static final class Actor {
        public final long uniqueId;
        public final long runtimeId;
        public final long epoch;
        public final Vector3f origin;
        public final float yaw;
        /**
         * Set on the visible side once a ROTATE entry arrives, and never cleared.
         */
        public boolean rotationChanged;
        /**
         * Increases with each spawn across the tracker and orders spawns that share an id.
         */
        private final long serial;
        private boolean linked;
        private boolean moved;

        private Actor(long uniqueId, long runtimeId, Vector3f origin, float yaw, long epoch, long serial) {
            this.uniqueId = uniqueId;
            this.runtimeId = runtimeId;
            this.origin = origin;
            this.yaw = yaw;
            this.epoch = epoch;
            this.serial = serial;
        }
    }

    /**
     * The sent maps follow server packets immediately; the visible maps follow acknowledgments.
     */
    private final Map<Long, Actor> sentUnique = new HashMap<>();
    private final Map<Long, Actor> sentRuntime = new HashMap<>();
    private final Map<Long, Actor> visibleUnique = new HashMap<>();
    private final Map<Long, Actor> visibleRuntime = new HashMap<>();
    private long sentEpoch, visibleEpoch, serial;

    public synchronized void spawn(BoarPlayer player, AddEntityPacket packet) {
        // Clears any earlier actor under either id first, even when the new entity ends up
        // untracked.
        this.retire(player, packet.getRuntimeEntityId(), packet.getUniqueEntityId());
        // Skips runtime ids the entity accessor already knows, the player itself, unlisted
        // identifiers, non-finite positions, nonzero motion, and missing or non-finite yaw.
        if (player.getEntityAccessor().definitionByRuntimeId(packet.getRuntimeEntityId()) != null
                || packet.getRuntimeEntityId() == player.runtimeEntityId
                || !Boar.getConfig().staticSeatIdentifiers().contains(packet.getIdentifier())
                || !MathUtil.finite(packet.getPosition()) || !zero(packet.getMotion())
                || packet.getRotation() == null || !Float.isFinite(packet.getRotation().getY())) {
            return;
        }

        Actor actor = new Actor(packet.getUniqueEntityId(), packet.getRuntimeEntityId(),
                packet.getPosition(), packet.getRotation().getY(), sentEpoch, ++serial);
        sentUnique.put(actor.uniqueId, actor);
        sentRuntime.put(actor.runtimeId, actor);
        // Spawn entries go through sendLatencyStack, while every other kind uses
        // queueAcknowledgment.
        player.sendLatencyStack(new StaticSeatAck(actor, StaticSeatAck.Kind.SPAWN));
        // Links carried in the spawn packet are handled as if sent separately, after the spawn
        // entry.
        for (EntityLinkData link : packet.getEntityLinks()) {
            this.link(player, link);
        }
    }

    /**
     * Returns true when the link goes from a tracked actor to this player; a REMOVE link becomes
     * UNLINK and any other type becomes LINK.
     */
    public synchronized boolean link(BoarPlayer player, EntityLinkData link) {
        Actor actor = sentUnique.get(link.getFrom());
        if (actor == null || link.getTo() != player.uniqueEntityId) return false;
        StaticSeatAck.Kind kind = link.getType() == EntityLinkData.Type.REMOVE
                ? StaticSeatAck.Kind.UNLINK : StaticSeatAck.Kind.LINK;
        player.queueAcknowledgment(new StaticSeatAck(actor, kind));
        return true;
    }

    public synchronized void remove(BoarPlayer player, long uniqueId) {
        this.retireSent(player, sentUnique.get(uniqueId));
    }

    /**
     * Retires by both ids, since the two may currently belong to different actors.
     */
    public synchronized void retire(BoarPlayer player, long runtimeId, long uniqueId) {
        this.retireSent(player, sentRuntime.get(runtimeId));
        this.retireSent(player, sentUnique.get(uniqueId));
    }

    private void retireSent(BoarPlayer player, Actor actor) {
        if (actor == null) return;
        // remove(key, value) leaves alone an entry that already points to a newer actor.
        sentUnique.remove(actor.uniqueId, actor);
        sentRuntime.remove(actor.runtimeId, actor);
        player.queueAcknowledgment(new StaticSeatAck(actor, StaticSeatAck.Kind.REMOVE));
    }

    public synchronized void movement(BoarPlayer player, BedrockPacket packet) {
        long runtimeId;
        // Only these four packet types count as movement; any other packet returns before the
        // lookup.
        switch (packet) {
            case MoveEntityDeltaPacket move -> runtimeId = move.getRuntimeEntityId();
            case MoveEntityAbsolutePacket move -> runtimeId = move.getRuntimeEntityId();
            case SetEntityMotionPacket motion -> runtimeId = motion.getRuntimeEntityId();
            case MovePlayerPacket move -> runtimeId = move.getRuntimeEntityId();
            default -> {
                return;
            }
        }
        Actor actor = sentRuntime.get(runtimeId);
        if (actor == null) return;
        Float yaw = null;
        // Compares against the spawn origin rather than the last reported position; delta packets
        // check only the axes their flags include.
        boolean translated = switch (packet) {
            case MoveEntityDeltaPacket move -> {
                if (move.getFlags().contains(MoveEntityDeltaPacket.Flag.HAS_YAW)) {
                    yaw = EntityMovementFlags.wireByteAngle(move.getYaw());
                }
                yield move.getFlags().contains(MoveEntityDeltaPacket.Flag.HAS_X) && move.getX() != actor.origin.getX()
                        || move.getFlags().contains(MoveEntityDeltaPacket.Flag.HAS_Y) && move.getY() != actor.origin.getY()
                        || move.getFlags().contains(MoveEntityDeltaPacket.Flag.HAS_Z) && move.getZ() != actor.origin.getZ();
            }
            case MoveEntityAbsolutePacket move -> {
                yaw = EntityMovementFlags.wireByteAngle(move.getRotation().getY());
                yield !actor.origin.equals(move.getPosition());
            }
            case SetEntityMotionPacket motion -> !zero(motion.getMotion());
            case MovePlayerPacket move -> {
                // A HEAD_ROTATION move updates neither the yaw nor the position.
                if (move.getMode() != MovePlayerPacket.Mode.HEAD_ROTATION) yaw = move.getRotation().getY();
                yield move.getMode() != MovePlayerPacket.Mode.HEAD_ROTATION && !actor.origin.equals(move.getPosition());
            }
            default -> false;
        };
        // Translation takes priority; ROTATE is queued only when the position is unchanged and the
        // yaw differs from the spawn yaw.
        if (translated) {
            player.queueAcknowledgment(new StaticSeatAck(actor, StaticSeatAck.Kind.MOVE));
        } else if (yaw != null && yaw != actor.yaw) {
            player.queueAcknowledgment(new StaticSeatAck(actor, StaticSeatAck.Kind.ROTATE));
        }
    }

    public synchronized void resetSent(BoarPlayer player) {
        this.sentUnique.clear();
        this.sentRuntime.clear();
        // The new epoch travels with the RESET so acknowledge can drop entries from before it.
        player.queueAcknowledgment(new StaticSeatAck(null, StaticSeatAck.Kind.RESET, ++sentEpoch));
    }

    public synchronized void acknowledge(BoarPlayer player, StaticSeatAck ack) {
        // Entries from an older epoch are stale; the first entry of a newer epoch empties the
        // visible maps and unseats the player.
        if (ack.epoch() < visibleEpoch) return;
        if (ack.epoch() > visibleEpoch) {
            visibleEpoch = ack.epoch();
            visibleUnique.clear();
            visibleRuntime.clear();
            player.staticSeat = null;
        }
        if (ack.kind() == StaticSeatAck.Kind.RESET) return;
        Actor actor = ack.actor();
        if (ack.kind() == StaticSeatAck.Kind.SPAWN) {
            Actor existingUnique = visibleUnique.get(actor.uniqueId);
            Actor existingRuntime = visibleRuntime.get(actor.runtimeId);
            // An older spawn arriving after a newer one under either id is ignored; otherwise the
            // previous occupants of both ids are retired.
            if (existingUnique != null && existingUnique.serial > actor.serial
                    || existingRuntime != null && existingRuntime.serial > actor.serial) return;
            this.retireVisible(player, existingUnique);
            this.retireVisible(player, existingRuntime);
            visibleUnique.put(actor.uniqueId, actor);
            visibleRuntime.put(actor.runtimeId, actor);
            return;
        }
        // Drops entries for an actor that has since been replaced or removed on the visible side.
        if (visibleUnique.get(actor.uniqueId) != actor || visibleRuntime.get(actor.runtimeId) != actor) return;
        switch (ack.kind()) {
            case LINK -> {
                // A seat is created at most once per actor, and never for one that has moved or
                // rotated with a horizontal seat offset.
                if (actor.linked || actor.moved || actor.rotationChanged && hasHorizontalSeatOffset(player)) return;
                actor.linked = true;
                if (player.vehicleData != null) player.horseJumpInput.invalidate();
                player.vehicleData = null;
                // mountGround is the ground state at the moment the link becomes visible.
                player.staticSeat = new StaticSeatData(actor, player.onGround);
            }
            case UNLINK -> {
                actor.linked = false;
                if (player.staticSeat != null && player.staticSeat.actor == actor) {
                    // Flags the seat rather than dropping it, so the next prepare picks an exit.
                    player.staticSeat.serverCleared = true;
                }
            }
            case REMOVE -> this.retireVisible(player, actor);
            case MOVE -> {
                actor.moved = true;
                // Movement drops the seat at once, with no exit selection.
                if (player.staticSeat != null && player.staticSeat.actor == actor) player.staticSeat = null;
            }
            case ROTATE -> {
                actor.rotationChanged = true;
                // Rotation unseats the player only when the seat offset has a horizontal part.
                if (player.staticSeat != null && player.staticSeat.actor == actor && hasHorizontalSeatOffset(player)) {
                    player.staticSeat = null;
                }
            }
            default -> {}
        }
    }

    private void retireVisible(BoarPlayer player, Actor actor) {
        if (actor == null) return;
        visibleUnique.remove(actor.uniqueId, actor);
        visibleRuntime.remove(actor.runtimeId, actor);
        if (player.staticSeat != null && player.staticSeat.actor == actor) {
            player.staticSeat.serverCleared = true;
        }
    }

    private static boolean zero(Vector3f vector) {
        // A null vector counts as zero.
        return vector == null || vector.getX() == 0.0f && vector.getY() == 0.0f && vector.getZ() == 0.0f;
    }

    static boolean hasHorizontalSeatOffset(BoarPlayer player) {
        return player.seatOffset.getX() != 0.0f || player.seatOffset.getZ() != 0.0f;
    }
}
