// Stand-in for CloudburstMC Protocol's SubChunkData: one sub-chunk entry of a SubChunkPacket, payload as a byte array.
package org.cloudburstmc.protocol.bedrock.data;

import lombok.Data;

import org.cloudburstmc.math.vector.Vector3i;

@Data
public class SubChunkData {
    private Vector3i position;
    private byte[] data;
    private SubChunkRequestResult result;
}
