/*
 * Acknowledgment record pairing a cached entity with a motion vector.
 */
package ac.boar.anticheat.ack.types;

import ac.boar.anticheat.ack.Acknowledgment;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.util.math.Vec3;

public record VehicleMotionAck(EntityCache entity, Vec3 motion) implements Acknowledgment {
}
