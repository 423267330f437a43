// Stand-in for CloudburstMC Protocol's EntityFlag: only the entity flags this project reads.
package org.cloudburstmc.protocol.bedrock.data.entity;

public enum EntityFlag {
    TAMED,
    SADDLED,
    HAS_DASH_COOLDOWN,
    WASD_CONTROLLED,
    WASD_AIR_CONTROLLED,
    CAN_POWER_JUMP,
    NO_AI,
    SPRINTING,
    PUSH_TOWARDS_CLOSEST_SPACE,
    LEASHED,
    GLIDING
}
