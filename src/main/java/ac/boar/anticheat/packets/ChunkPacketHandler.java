package ac.boar.anticheat.packets;

import ac.boar.anticheat.player.BoarPlayer;

import org.cloudburstmc.protocol.bedrock.packet.LevelChunkPacket;
import org.cloudburstmc.protocol.bedrock.packet.SubChunkPacket;

// Placeholder until the world issue lands: decodes chunks and queues ChunkLoadAck / SubChunkLoadAck.
public final class ChunkPacketHandler {
    private ChunkPacketHandler() {
    }

    public static void handle(BoarPlayer player, LevelChunkPacket packet) {
    }

    public static void handle(BoarPlayer player, SubChunkPacket packet) {
    }
}
