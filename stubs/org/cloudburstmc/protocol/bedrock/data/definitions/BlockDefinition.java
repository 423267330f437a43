// Stand-in for CloudburstMC Protocol's BlockDefinition: marker for a block state definition.
package org.cloudburstmc.protocol.bedrock.data.definitions;

import org.cloudburstmc.protocol.common.Definition;

public interface BlockDefinition extends Definition {
}
