// Stand-in for CloudburstMC Protocol's UpdateAttributesPacket: a plain data holder with only the fields this project reads.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.cloudburstmc.protocol.bedrock.data.AttributeData;

@Data
public class UpdateAttributesPacket implements BedrockPacket {
    private long runtimeEntityId;
    private final List<AttributeData> attributes = new ArrayList<>();
    private long tick;
}
