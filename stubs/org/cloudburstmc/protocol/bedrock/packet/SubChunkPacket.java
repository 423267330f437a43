// Stand-in for CloudburstMC Protocol's SubChunkPacket: a plain data holder with only the fields this project reads.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.SubChunkData;

@Data
public class SubChunkPacket implements BedrockPacket {
    private int dimension;
    private Vector3i centerPosition;
    private final List<SubChunkData> subChunks = new ArrayList<>();
}
