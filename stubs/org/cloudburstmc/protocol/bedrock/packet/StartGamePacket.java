// Stand-in for CloudburstMC Protocol's StartGamePacket: a plain data holder with only the fields this project reads.
package org.cloudburstmc.protocol.bedrock.packet;

import lombok.Data;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;

@Data
public class StartGamePacket implements BedrockPacket {
    private long uniqueEntityId;
    private long runtimeEntityId;
    private Vector3f playerPosition;
    private Vector2f rotation;
    private int dimensionId;
}
