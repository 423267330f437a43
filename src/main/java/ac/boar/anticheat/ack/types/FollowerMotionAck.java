/*
 * Acknowledgment record with a nanosecond send time, a ground flag and a cached entity.
 */
package ac.boar.anticheat.ack.types;

import ac.boar.anticheat.ack.Acknowledgment;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;

public record FollowerMotionAck(long sentNs, boolean onGround, EntityCache entity) implements Acknowledgment {
}
