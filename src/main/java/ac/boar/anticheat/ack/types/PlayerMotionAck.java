package ac.boar.anticheat.ack.types;

import ac.boar.anticheat.ack.Acknowledgment;
import ac.boar.anticheat.util.math.Vec3;

/**
 * A server motion (knockback) of the player itself; the on-foot run offers it as a possibility on
 * the input after it is acknowledged.
 */
public record PlayerMotionAck(Vec3 motion) implements Acknowledgment {
}
