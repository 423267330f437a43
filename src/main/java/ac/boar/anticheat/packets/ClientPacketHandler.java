/*
 * Routes each packet from the client by type. Latency replies go to the latency tracker, auth
 * inputs go to the per-input prediction pipeline and interact packets go to ride-leave handling. A
 * successful dimension-change action clears the loading-screen flag, and anything else is ignored.
 */
package ac.boar.anticheat.packets;

import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.prediction.vehicle.RidePrediction;

import org.cloudburstmc.protocol.bedrock.data.PlayerActionType;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.bedrock.packet.InteractPacket;
import org.cloudburstmc.protocol.bedrock.packet.NetworkStackLatencyPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerActionPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerAuthInputPacket;

/**
 * Reads each packet the player's client sends to the server.
 */
public final class ClientPacketHandler {
    private ClientPacketHandler() {
    }

    public static void handle(BoarPlayer player, BedrockPacket packet) {
        switch (packet) {
            // The echoed timestamp goes to the same latency tracker that queues the acks.
            case NetworkStackLatencyPacket latency -> player.getLatencyUtil().receive(latency.getTimestamp());
            case PlayerAuthInputPacket input -> InputHandler.handle(player, input);
            case InteractPacket interact -> RidePrediction.leaveRequest(player, interact);
            // The client has loaded the dimension it switched to.
            case PlayerActionPacket action when action.getAction() == PlayerActionType.DIMENSION_CHANGE_SUCCESS ->
                    player.inLoadingScreen = false;
            // Other player actions and packet types change nothing.
            default -> {
            }
        }
    }
}
