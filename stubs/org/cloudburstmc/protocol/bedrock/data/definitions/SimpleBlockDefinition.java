// Stand-in for CloudburstMC Protocol's SimpleBlockDefinition: a block state's identifier, runtime id and NBT state.
package org.cloudburstmc.protocol.bedrock.data.definitions;

import lombok.Data;

import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.protocol.common.NamedDefinition;

@Data
public class SimpleBlockDefinition implements BlockDefinition, NamedDefinition {
    private final String identifier;
    private final int runtimeId;
    private final NbtMap state;
}
