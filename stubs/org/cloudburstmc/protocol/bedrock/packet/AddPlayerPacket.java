// Stand-in for CloudburstMC Protocol's AddPlayerPacket: a plain data holder with only the fields this project reads.
package org.cloudburstmc.protocol.bedrock.packet;

import lombok.Data;

@Data
public class AddPlayerPacket implements BedrockPacket {
    private long uniqueEntityId;
}
