/*
 * Acknowledgment record for a mob effect packet event with amplifier and duration. It can also be
 * tied to a horse entity and two input counters.
 */
package ac.boar.anticheat.ack.types;

import ac.boar.anticheat.ack.Acknowledgment;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.data.effect.Effect;

import org.cloudburstmc.protocol.bedrock.packet.MobEffectPacket;

public record MobEffectAck(Effect effect, MobEffectPacket.Event event, int amplifier, int duration, EntityCache horse, long sentInput, long sentInputEpoch) implements Acknowledgment {
    /**
     * Form for effects with no horse: horse is null and sentInput and sentInputEpoch are both -1.
     */
    public MobEffectAck(Effect effect, MobEffectPacket.Event event, int amplifier, int duration) {
        this(effect, event, amplifier, duration, null, -1L, -1L);
    }
}
