package ac.boar.anticheat.packets;

import ac.boar.anticheat.ack.types.ChunkLoadAck;
import ac.boar.anticheat.ack.types.SubChunkLoadAck;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.util.Dimension;
import ac.boar.anticheat.util.geyser.BoarChunkSection;
import ac.boar.anticheat.util.geyser.SubChunkDecoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.SubChunkData;
import org.cloudburstmc.protocol.bedrock.data.SubChunkRequestResult;
import org.cloudburstmc.protocol.bedrock.packet.LevelChunkPacket;
import org.cloudburstmc.protocol.bedrock.packet.SubChunkPacket;

/**
 * Decodes the sections of chunk packets and queues them as acks, so the world only changes once
 * the client has the chunk too. A section that cannot be decoded, or that a sub-chunk request has
 * not brought yet, stays unknown; those above a full chunk's count are air.
 */
public final class ChunkPacketHandler {
    private ChunkPacketHandler() {
    }

    public static void handle(BoarPlayer player, LevelChunkPacket packet) {
        Dimension dimension = Dimension.fromId(packet.getDimension());
        int count = dimension.sectionCount();
        BoarChunkSection[] sections = new BoarChunkSection[count];
        boolean[] known = new boolean[count];
        if (!packet.isRequestSubChunks()) {
            // The client takes the sections above the packet's count as air.
            for (int i = packet.getSubChunksLength(); i < count; i++) {
                sections[i] = new BoarChunkSection(player.mappingInfo.airId());
                known[i] = true;
            }
        }
        // With sub-chunk requests the payload holds no sections; they come as SubChunkPackets.
        if (!packet.isRequestSubChunks() && packet.getData() != null) {
            ByteBuffer buffer = ByteBuffer.wrap(packet.getData()).order(ByteOrder.LITTLE_ENDIAN);
            try {
                for (int i = 0; i < packet.getSubChunksLength(); i++) {
                    SubChunkDecoder.SubChunk sub = SubChunkDecoder.read(buffer, player.mappingInfo.airId());
                    // Sections are sent from the bottom of the world up; version 9 names its own.
                    int index = sub.yIndex() == SubChunkDecoder.NO_Y_INDEX ? i : sub.yIndex() - (dimension.minY >> 4);
                    if (index >= 0 && index < count) {
                        sections[index] = sub.section();
                        known[index] = true;
                    }
                }
            } catch (RuntimeException ignored) {
                // The rest of the payload cannot be found past a section that does not decode.
            }
        }
        player.queueAcknowledgment(new ChunkLoadAck(packet.getChunkX(), packet.getChunkZ(), dimension, sections, known));
    }

    public static void handle(BoarPlayer player, SubChunkPacket packet) {
        Dimension dimension = Dimension.fromId(packet.getDimension());
        Vector3i center = packet.getCenterPosition();
        for (SubChunkData data : packet.getSubChunks()) {
            // Entry positions are offsets from the centre, in sections.
            Vector3i pos = center.add(data.getPosition().getX(), data.getPosition().getY(), data.getPosition().getZ());
            BoarChunkSection section = null;
            if (data.getResult() == SubChunkRequestResult.SUCCESS_ALL_AIR) {
                section = new BoarChunkSection(player.mappingInfo.airId());
            } else if (data.getResult() == SubChunkRequestResult.SUCCESS && data.getData() != null) {
                try {
                    section = SubChunkDecoder.read(ByteBuffer.wrap(data.getData()).order(ByteOrder.LITTLE_ENDIAN),
                            player.mappingInfo.airId()).section();
                } catch (RuntimeException ignored) {
                    // Left unknown.
                }
            }
            player.queueAcknowledgment(new SubChunkLoadAck(pos.getX(), pos.getZ(), pos.getY(), dimension, section, section != null));
        }
    }
}
