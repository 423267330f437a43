package ac.boar.anticheat.packets;

import ac.boar.anticheat.player.BoarPlayer;

import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;

// Placeholder until the entity issue lands: entity, link, motion, effect and dimension packets to acks.
public final class EntityPacketHandler {
    private EntityPacketHandler() {
    }

    public static void handle(BoarPlayer player, BedrockPacket packet) {
    }
}
