// Stand-in for CloudburstMC Protocol's InteractPacket: a plain data holder with only the action this project reads.
package org.cloudburstmc.protocol.bedrock.packet;

import lombok.Data;

@Data
public class InteractPacket implements BedrockPacket {
    private Action action;

    public enum Action {
        LEAVE_VEHICLE
    }
}
