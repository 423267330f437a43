// Stand-in for CloudburstMC Protocol's EntityEventType: only the entity events this project reacts to.
package org.cloudburstmc.protocol.bedrock.data.entity;

public enum EntityEventType {
    NONE,
    DEATH
}
