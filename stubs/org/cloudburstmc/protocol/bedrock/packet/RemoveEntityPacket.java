// Stand-in for CloudburstMC Protocol's RemoveEntityPacket: a plain data holder with only the fields this project reads.
package org.cloudburstmc.protocol.bedrock.packet;

import lombok.Data;

@Data
public class RemoveEntityPacket implements BedrockPacket {
    private long uniqueEntityId;
}
