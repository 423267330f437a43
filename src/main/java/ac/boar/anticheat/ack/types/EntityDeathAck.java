package ac.boar.anticheat.ack.types;

import ac.boar.anticheat.ack.Acknowledgment;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;

/**
 * Carries only the cached entity, with no position, attribute or timing data. A null entity is
 * the player's own death.
 */
public record EntityDeathAck(EntityCache entity) implements Acknowledgment {
}
