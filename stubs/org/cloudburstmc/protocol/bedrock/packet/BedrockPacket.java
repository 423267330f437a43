// Stand-in for CloudburstMC Protocol's BedrockPacket: a marker interface every packet stand-in implements.
package org.cloudburstmc.protocol.bedrock.packet;

public interface BedrockPacket {
}
