package ac.boar.anticheat.teleport;

import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.VehicleData;
import ac.boar.anticheat.teleport.data.TeleportData;
import ac.boar.anticheat.util.math.Vec3;

import java.util.ArrayDeque;
import java.util.Deque;

import lombok.RequiredArgsConstructor;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.PredictionType;
import org.cloudburstmc.protocol.bedrock.packet.CorrectPlayerMovePredictionPacket;
import org.cloudburstmc.protocol.bedrock.packet.MovePlayerPacket;

/**
 * Positions sent to the client, by the server or as corrections. Each stays pending until the
 * client acknowledges it; the input after that starts from the teleport position.
 */
@RequiredArgsConstructor
public final class TeleportUtil {
    // Inputs after an accepted correction during which no new correction is sent.
    private static final int CORRECTION_COOLDOWN_TICKS = 2;

    private final BoarPlayer player;
    private final Deque<TeleportData> pending = new ArrayDeque<>();
    private TeleportData lastTeleport;
    private TeleportData accepted;
    private long lastCorrectionAcceptTick = Long.MIN_VALUE;

    public synchronized boolean isTeleporting() {
        return !this.pending.isEmpty();
    }

    public synchronized boolean hasPendingCorrection() {
        return this.pending.stream().anyMatch(TeleportData::correction);
    }

    public synchronized boolean isCorrectionCooldown() {
        return this.lastCorrectionAcceptTick != Long.MIN_VALUE && this.player.tick - this.lastCorrectionAcceptTick <= CORRECTION_COOLDOWN_TICKS;
    }

    /**
     * The newest teleport sent at or after sinceTick, the same object until another is sent.
     */
    public synchronized TeleportData getLastTeleportSince(long sinceTick) {
        return this.lastTeleport != null && this.lastTeleport.tick() >= sinceTick ? this.lastTeleport : null;
    }

    /**
     * A server teleport of the player (entity-space position), queued with the packet that
     * carries it.
     */
    public synchronized void queueTeleport(Vec3 position) {
        TeleportData data = new TeleportData(position, this.player.tick, false);
        this.lastTeleport = data;
        this.pending.add(data);
        this.player.queueAcknowledgment(data);
    }

    /**
     * Sends the client back to the predicted position. Nothing is sent while a correction is
     * still pending or during the cooldown after one. A client that predicts its vehicle has its
     * vehicle put back at the predicted pose, the frame its claims are read in.
     */
    public synchronized void correct() {
        if (this.hasPendingCorrection() || this.isCorrectionCooldown()) return;
        Vec3 position = this.player.position.clone();
        VehicleData ride = this.player.vehicleData;
        if (ride != null && ride.inputClaimsClientPrediction) {
            CorrectPlayerMovePredictionPacket packet = new CorrectPlayerMovePredictionPacket();
            packet.setPosition(Vector3f.from(position.x, position.y, position.z));
            packet.setDelta(Vector3f.from(this.player.velocity.x, this.player.velocity.y, this.player.velocity.z));
            packet.setVehicleRotation(Vector2f.from(ride.pitch, ride.yaw));
            packet.setOnGround(ride.onGround);
            packet.setTick(this.player.simulationFrame);
            packet.setPredictionType(PredictionType.VEHICLE);
            this.player.getSession().sendUpstreamPacket(packet);
        } else {
            MovePlayerPacket packet = new MovePlayerPacket();
            packet.setRuntimeEntityId(this.player.runtimeEntityId);
            packet.setPosition(Vector3f.from(position.x, position.y + this.player.getYOffset(), position.z));
            packet.setRotation(Vector3f.from(this.player.pitch, this.player.yaw, this.player.yaw));
            packet.setMode(MovePlayerPacket.Mode.TELEPORT);
            packet.setOnGround(this.player.onGround);
            packet.setRidingRuntimeEntityId(ride == null ? 0 : ride.vehicleRuntimeId);
            packet.setTick(this.player.tick);
            this.player.getSession().sendUpstreamPacket(packet);
        }

        TeleportData data = new TeleportData(position, this.player.tick, true);
        this.lastTeleport = data;
        this.pending.add(data);
        this.player.sendLatencyStack(data);
    }

    /**
     * The client acknowledged a teleport: it is no longer pending and the next input starts there.
     */
    public synchronized void accept(TeleportData data) {
        if (!this.pending.remove(data)) return;
        this.accepted = data;
        if (data.correction()) this.lastCorrectionAcceptTick = this.player.tick;
    }

    /**
     * The teleport accepted since the last input, once; null if there is none.
     */
    public synchronized TeleportData takeAccepted() {
        TeleportData data = this.accepted;
        this.accepted = null;
        return data;
    }
}
