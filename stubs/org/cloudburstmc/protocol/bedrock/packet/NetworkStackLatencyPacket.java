// Stand-in for CloudburstMC Protocol's NetworkStackLatencyPacket: a plain data holder for the latency round-trip marker.
package org.cloudburstmc.protocol.bedrock.packet;

import lombok.Data;

@Data
public class NetworkStackLatencyPacket implements BedrockPacket {
    private long timestamp;
    private boolean fromServer;
}
