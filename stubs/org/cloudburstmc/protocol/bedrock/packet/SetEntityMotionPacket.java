// Stand-in for CloudburstMC Protocol's SetEntityMotionPacket: a plain data holder with only the fields this project reads.
package org.cloudburstmc.protocol.bedrock.packet;

import lombok.Data;

import org.cloudburstmc.math.vector.Vector3f;

@Data
public class SetEntityMotionPacket implements BedrockPacket {
    private long runtimeEntityId;
    private Vector3f motion;
    private long tick;
}
