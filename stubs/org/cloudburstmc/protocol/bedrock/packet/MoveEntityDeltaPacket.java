// Stand-in for CloudburstMC Protocol's MoveEntityDeltaPacket: a plain data holder; flags say which of the absolute values are present.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.EnumSet;
import java.util.Set;

import lombok.Data;

@Data
public class MoveEntityDeltaPacket implements BedrockPacket {
    private long runtimeEntityId;
    private final Set<Flag> flags = EnumSet.noneOf(Flag.class);
    private float x;
    private float y;
    private float z;
    private float pitch;
    private float yaw;
    private float headYaw;

    public enum Flag {
        HAS_X,
        HAS_Y,
        HAS_Z,
        HAS_PITCH,
        HAS_YAW,
        HAS_HEAD_YAW,
        ON_GROUND,
        TELEPORTING,
        FORCE_MOVE_LOCAL_ENTITY
    }
}
