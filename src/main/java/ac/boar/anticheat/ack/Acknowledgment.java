package ac.boar.anticheat.ack;

/**
 * Marker for what the client must have seen before the compensated state may change. Acks go out
 * in latency stacks and are applied in order when the client echoes the stack.
 */
public interface Acknowledgment {
}
