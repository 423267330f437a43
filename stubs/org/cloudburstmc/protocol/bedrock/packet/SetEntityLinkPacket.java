// Stand-in for CloudburstMC Protocol's SetEntityLinkPacket: a plain data holder with only the fields this project reads.
package org.cloudburstmc.protocol.bedrock.packet;

import lombok.Data;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityLinkData;

@Data
public class SetEntityLinkPacket implements BedrockPacket {
    private EntityLinkData entityLink;
}
