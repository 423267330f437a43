package ac.boar.anticheat.packets;

import ac.boar.anticheat.check.impl.prediction.Prediction;
import ac.boar.anticheat.compensated.world.EntityTickPass;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.prediction.FootPrediction;
import ac.boar.anticheat.prediction.vehicle.RidePrediction;
import ac.boar.anticheat.teleport.data.TeleportData;
import ac.boar.anticheat.util.math.Vec3;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;
import org.cloudburstmc.protocol.bedrock.packet.PlayerAuthInputPacket;

/**
 * One client input, in order: counters and claims, ride input, horse jump input, the entity pass,
 * an accepted server teleport (taken on foot, parked while riding), the static seat, then
 * prediction and its check. Leave requests come as InteractPackets.
 */
public final class InputHandler {
    private InputHandler() {
    }

    public static void handle(BoarPlayer player, PlayerAuthInputPacket packet) {
        player.getMovementTrace().clear();
        player.inputArrivalNs = System.nanoTime();
        player.tick++;
        player.simulationFrame = packet.getTick();
        player.getInputData().clear();
        player.getInputData().addAll(packet.getInputData());
        if (packet.getInputMode() != null) player.inputMode = packet.getInputMode();
        player.inputMotion = packet.getMotion() == null ? Vector2f.ZERO : packet.getMotion();
        if (packet.getRotation() != null) {
            player.pitch = packet.getRotation().getX();
            player.yaw = packet.getRotation().getY();
        }

        // The client reports its own eye position, or the vehicle's position while it predicts
        // the vehicle itself.
        boolean vehicleClaim = player.vehicleData != null && packet.getInputData().contains(PlayerAuthInputData.IN_CLIENT_PREDICTED_IN_VEHICLE);
        Vec3 claimed = packet.getPosition() == null ? new Vec3(Float.NaN, Float.NaN, Float.NaN) : new Vec3(packet.getPosition());
        player.unvalidatedPosition = vehicleClaim ? claimed : claimed.down(player.getYOffset());
        player.unvalidatedTickEnd = packet.getDelta() == null ? Vec3.ZERO.clone() : new Vec3(packet.getDelta());

        if (player.vehicleData != null) player.vehicleData.updateFromInput(packet);
        player.horseJumpInput.tick(player, packet.getTick(), packet.getInputData().contains(PlayerAuthInputData.JUMPING));
        EntityTickPass.tick(player);
        player.insideUnloadedChunk = !player.compensatedWorld.isChunkLoadedAt(player.position.x, player.position.z);

        Prediction prediction = (Prediction) player.getCheckHolder().get(Prediction.class);
        boolean accepted;
        TeleportData teleport = player.getTeleportUtil().takeAccepted();
        // A server teleport accepted while riding waits for the ride's end.
        if (teleport != null && player.vehicleData != null && !teleport.correction()) player.vehicleData.parkedTeleport = teleport;
        if (teleport != null && player.vehicleData == null) {
            // The client stands at the acknowledged teleport on the input after it.
            player.setPos(teleport.position().clone());
            player.velocity = Vec3.ZERO.clone();
            accepted = prediction.check(0);
        } else if (player.staticSeat != null && player.staticSeat.prepare(player, packet)) {
            // A held tick is not predicted. A client that does not report the seat pose is put
            // back on it rather than flagged.
            accepted = !player.staticSeat.mismatchedThisTick(player);
            if (!accepted) player.getTeleportUtil().correct();
        } else if (player.vehicleData != null) {
            accepted = RidePrediction.predict(player, packet);
        } else {
            accepted = FootPrediction.predict(player);
        }
        if (accepted) player.acceptedInputCount++;
    }
}
