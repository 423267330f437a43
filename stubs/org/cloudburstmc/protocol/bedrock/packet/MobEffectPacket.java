// Stand-in for CloudburstMC Protocol's MobEffectPacket: a plain data holder with only the fields this project reads.
package org.cloudburstmc.protocol.bedrock.packet;

import lombok.Data;

@Data
public class MobEffectPacket implements BedrockPacket {
    private long runtimeEntityId;
    private Event event;
    private int effectId;
    private int amplifier;
    private int duration;
    private long tick;

    public enum Event {
        NONE,
        ADD,
        MODIFY,
        REMOVE
    }
}
