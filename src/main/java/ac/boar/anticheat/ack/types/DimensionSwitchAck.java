package ac.boar.anticheat.ack.types;

import ac.boar.anticheat.ack.Acknowledgment;
import ac.boar.anticheat.util.Dimension;

/**
 * The dimension the client switches to; until it is acknowledged the switch counts as pending.
 */
public record DimensionSwitchAck(Dimension dimension) implements Acknowledgment {
}
