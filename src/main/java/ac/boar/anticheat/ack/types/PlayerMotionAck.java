package ac.boar.anticheat.ack.types;

import ac.boar.anticheat.ack.Acknowledgment;
import ac.boar.anticheat.util.math.Vec3;

/**
 * A server motion (knockback) of the player itself; on the input after it is acknowledged, the
 * on-foot run starts from it in place of the velocity.
 */
public record PlayerMotionAck(Vec3 motion) implements Acknowledgment {
}
