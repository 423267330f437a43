package ac.boar.anticheat.ack.types;

import ac.boar.anticheat.ack.Acknowledgment;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataMap;

/**
 * Entity data as sent, for a tracked entity, or for the player's own flags when entity is null.
 */
public record EntityDataAck(EntityCache entity, EntityDataMap metadata) implements Acknowledgment {
}
