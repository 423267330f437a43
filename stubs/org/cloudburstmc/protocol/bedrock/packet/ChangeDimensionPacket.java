// Stand-in for CloudburstMC Protocol's ChangeDimensionPacket: a plain data holder with only the fields this project reads.
package org.cloudburstmc.protocol.bedrock.packet;

import lombok.Data;

import org.cloudburstmc.math.vector.Vector3f;

@Data
public class ChangeDimensionPacket implements BedrockPacket {
    private int dimension;
    private Vector3f position;
}
