// Stand-in for CloudburstMC Protocol's EntityEventPacket: a plain data holder with only the fields this project reads.
package org.cloudburstmc.protocol.bedrock.packet;

import lombok.Data;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityEventType;

@Data
public class EntityEventPacket implements BedrockPacket {
    private long runtimeEntityId;
    private EntityEventType type;
    private int data;
}
