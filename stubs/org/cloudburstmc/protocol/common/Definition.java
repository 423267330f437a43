// Stand-in for CloudburstMC Protocol's Definition: anything with a network runtime id.
package org.cloudburstmc.protocol.common;

public interface Definition {
    int getRuntimeId();
}
