// Stand-in for CloudburstMC Protocol's MoveEntityAbsolutePacket: a plain data holder with only the fields this project reads.
package org.cloudburstmc.protocol.bedrock.packet;

import lombok.Data;

import org.cloudburstmc.math.vector.Vector3f;

@Data
public class MoveEntityAbsolutePacket implements BedrockPacket {
    private long runtimeEntityId;
    private Vector3f position;
    /** x pitch, y yaw, z head yaw. */
    private Vector3f rotation;
    private boolean onGround;
    private boolean teleported;
    private boolean forceMove;
}
