/*
 * Reads each server packet before it is forwarded. The player's own moves and dimension changes
 * become queued teleports, converted from eye height to feet. Server motion of the player,
 * respawns and dimension switches become acks, applied once the client has seen them. StartGame
 * sets ids and position at once. Chunk packets go to the chunk handler, and every other packet
 * falls through to the entity handler, including those already read by the checks above.
 */
package ac.boar.anticheat.packets;

import ac.boar.anticheat.ack.types.DimensionSwitchAck;
import ac.boar.anticheat.ack.types.PlayerMotionAck;
import ac.boar.anticheat.ack.types.RespawnAck;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.util.Dimension;
import ac.boar.anticheat.util.math.Vec3;

import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.bedrock.packet.ChangeDimensionPacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelChunkPacket;
import org.cloudburstmc.protocol.bedrock.packet.MovePlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityMotionPacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.cloudburstmc.protocol.bedrock.packet.SubChunkPacket;

/**
 * Reads each packet the server sends to the player before it is forwarded, and queues the acks
 * of what it changes for the client.
 */
public final class ServerPacketHandler {
    private ServerPacketHandler() {
    }

    public static void handle(BoarPlayer player, BedrockPacket packet) {
        // Head-rotation moves change no position, so only the other modes count as teleports.
        // EntityPacketHandler skips these same own-player packets.
        if (packet instanceof MovePlayerPacket move && move.getRuntimeEntityId() == player.runtimeEntityId
                && move.getMode() != MovePlayerPacket.Mode.HEAD_ROTATION) {
            // The wire position is at the eyes. For example, y 65.62 becomes 64.0 with the 1.62
            // offset.
            player.getTeleportUtil().queueTeleport(new Vec3(move.getPosition()).down(player.getYOffset()));
            if (move.getMode() == MovePlayerPacket.Mode.RESPAWN) {
                // A respawn is also queued as a teleport just above, before its ack.
                player.queueAcknowledgment(new RespawnAck());
            }
        }
        // A null motion is skipped because the Vec3 is built from it.
        if (packet instanceof SetEntityMotionPacket motion && motion.getRuntimeEntityId() == player.runtimeEntityId
                && motion.getMotion() != null) {
            player.queueAcknowledgment(new PlayerMotionAck(new Vec3(motion.getMotion())));
        }
        if (packet instanceof ChangeDimensionPacket change) {
            // The client lands at the packet's position in the new dimension once it has switched.
            player.pendingDimensionSwitches++;
            player.queueAcknowledgment(new DimensionSwitchAck(Dimension.fromId(change.getDimension())));
            player.getTeleportUtil().queueTeleport(new Vec3(change.getPosition()).down(player.getYOffset()));
        }
        // The checks above do not return, so each packet also reaches this switch.
        switch (packet) {
            case StartGamePacket start -> startGame(player, start);
            case LevelChunkPacket chunk -> ChunkPacketHandler.handle(player, chunk);
            case SubChunkPacket chunk -> ChunkPacketHandler.handle(player, chunk);
            // This also receives the MovePlayer, SetEntityMotion and ChangeDimension packets
            // already read above.
            default -> EntityPacketHandler.handle(player, packet);
        }
    }

    /**
     * The player's own ids, position and dimension. Nothing is compensated yet at this point, so
     * they apply at once.
     */
    private static void startGame(BoarPlayer player, StartGamePacket packet) {
        player.runtimeEntityId = packet.getRuntimeEntityId();
        player.uniqueEntityId = packet.getUniqueEntityId();
        player.compensatedWorld.setDimension(Dimension.fromId(packet.getDimensionId()));
        // This is the same eye-to-feet conversion as for teleports, and setPos rebuilds the
        // bounding box.
        player.setPos(new Vec3(packet.getPlayerPosition()).down(player.getYOffset()));
        // This is a copy, so later changes to either vector stay apart.
        player.unvalidatedPosition = player.position.clone();
        // A null rotation leaves pitch and yaw unchanged.
        if (packet.getRotation() != null) {
            player.pitch = packet.getRotation().getX();
            player.yaw = packet.getRotation().getY();
        }
    }
}
