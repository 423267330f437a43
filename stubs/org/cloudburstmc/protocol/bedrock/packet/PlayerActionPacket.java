// Stand-in for CloudburstMC Protocol's PlayerActionPacket: a plain data holder with only the action this project reads.
package org.cloudburstmc.protocol.bedrock.packet;

import lombok.Data;

import org.cloudburstmc.protocol.bedrock.data.PlayerActionType;

@Data
public class PlayerActionPacket implements BedrockPacket {
    private PlayerActionType action;
}
