// Stand-in for CloudburstMC Protocol's EntityLinkData: an immutable ride link between two entities (unique ids).
package org.cloudburstmc.protocol.bedrock.data.entity;

import lombok.Value;

@Value
public class EntityLinkData {
    long from;
    long to;
    Type type;
    boolean immediate;
    boolean riderInitiated;
    float vehicleAngularVelocity;

    public enum Type {
        REMOVE,
        RIDER,
        PASSENGER
    }
}
