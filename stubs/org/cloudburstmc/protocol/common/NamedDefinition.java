// Stand-in for CloudburstMC Protocol's NamedDefinition: a definition that also has a string identifier.
package org.cloudburstmc.protocol.common;

public interface NamedDefinition extends Definition {
    String getIdentifier();
}
