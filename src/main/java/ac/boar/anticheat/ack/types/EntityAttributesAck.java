/*
 * Acknowledgment record pairing a list of protocol AttributeData entries with a cached entity.
 */
package ac.boar.anticheat.ack.types;

import ac.boar.anticheat.ack.Acknowledgment;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;

import java.util.List;

import org.cloudburstmc.protocol.bedrock.data.AttributeData;

public record EntityAttributesAck(List<AttributeData> attributes, EntityCache entity) implements Acknowledgment {
}
