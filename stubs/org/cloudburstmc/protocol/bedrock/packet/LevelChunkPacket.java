// Stand-in for CloudburstMC Protocol's LevelChunkPacket: a plain data holder; the chunk payload is a byte array instead of a Netty buffer.
package org.cloudburstmc.protocol.bedrock.packet;

import lombok.Data;

@Data
public class LevelChunkPacket implements BedrockPacket {
    private int chunkX;
    private int chunkZ;
    private int subChunksLength;
    private boolean requestSubChunks;
    private int dimension;
    private byte[] data;
}
