// Stand-in for CloudburstMC Protocol's SetEntityDataPacket: a plain data holder with only the fields this project reads.
package org.cloudburstmc.protocol.bedrock.packet;

import lombok.Data;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataMap;

@Data
public class SetEntityDataPacket implements BedrockPacket {
    private long runtimeEntityId;
    private final EntityDataMap metadata = new EntityDataMap();
    private long tick;
}
