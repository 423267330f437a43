// Stand-in for the GeyserMC proxy's player session (the host program is not rebuilt): a name and the way to the client.
package org.geysermc.geyser.session;

import java.util.function.Consumer;

import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;

public class GeyserSession {
    private final String name;
    private final Consumer<BedrockPacket> upstream;

    public GeyserSession(String name, Consumer<BedrockPacket> upstream) {
        this.name = name;
        this.upstream = upstream;
    }

    public String name() {
        return this.name;
    }

    /**
     * Hands the packet to the client.
     */
    public void sendUpstreamPacket(BedrockPacket packet) {
        this.upstream.accept(packet);
    }
}
