// Stand-in for CloudburstMC Protocol's EntityDataType: a named metadata key, compared by identity.
package org.cloudburstmc.protocol.bedrock.data.entity;

public final class EntityDataType<T> {
    private final String name;

    EntityDataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
