package ac.boar.anticheat.teleport.data;

import ac.boar.anticheat.ack.Acknowledgment;
import ac.boar.anticheat.util.math.Vec3;

/**
 * One position sent to the client, either a server teleport or a correction. It is acknowledged
 * like any other latency-compensated change; instances are compared by identity.
 */
public record TeleportData(Vec3 position, long tick, boolean correction) implements Acknowledgment {
}
