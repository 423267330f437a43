package ac.boar.anticheat.util;

import ac.boar.anticheat.ack.AckApplier;
import ac.boar.anticheat.ack.Acknowledgment;
import ac.boar.anticheat.player.BoarPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.cloudburstmc.protocol.bedrock.packet.NetworkStackLatencyPacket;

/**
 * Latency stacks: acks queued while a server packet passes through go out together, behind the
 * packet, as one NetworkStackLatencyPacket. When the client echoes its id, the acks are applied in
 * order, because by then the client has handled everything sent before it.
 */
@RequiredArgsConstructor
public final class LatencyUtil {
    private record Stack(long id, long sentNs, List<Acknowledgment> acks) {
    }

    private final BoarPlayer player;
    private final List<List<Acknowledgment>> closed = new ArrayList<>();
    private final Map<Long, Stack> sent = new LinkedHashMap<>();
    private List<Acknowledgment> queued = new ArrayList<>();
    private long nextId = 1;
    private long nowLowerBoundNs = Long.MIN_VALUE;

    public synchronized void queue(Acknowledgment ack) {
        this.queued.add(ack);
    }

    /**
     * Closes what is queued plus this ack into one stack of its own, so acks queued after it go
     * out in a later stack.
     */
    public synchronized void sendStack(Acknowledgment ack) {
        this.queued.add(ack);
        this.closed.add(this.queued);
        this.queued = new ArrayList<>();
    }

    /**
     * Sends every closed stack, then what is still queued, each under a fresh id.
     */
    public synchronized void flush() {
        if (!this.queued.isEmpty()) {
            this.closed.add(this.queued);
            this.queued = new ArrayList<>();
        }
        for (List<Acknowledgment> acks : this.closed) {
            Stack stack = new Stack(this.nextId++, System.nanoTime(), acks);
            this.sent.put(stack.id, stack);
            NetworkStackLatencyPacket packet = new NetworkStackLatencyPacket();
            packet.setTimestamp(stack.id);
            packet.setFromServer(true);
            this.player.getSession().sendUpstreamPacket(packet);
        }
        this.closed.clear();
    }

    /**
     * The client echoed a stack: it and every older stack still waiting are applied in order.
     * Returns false for an id that was never sent or is already applied.
     */
    public boolean receive(long id) {
        List<Stack> ready = new ArrayList<>();
        synchronized (this) {
            if (!this.sent.containsKey(id)) return false;
            var iterator = this.sent.values().iterator();
            while (iterator.hasNext()) {
                Stack stack = iterator.next();
                if (stack.id > id) break;
                ready.add(stack);
                iterator.remove();
            }
        }
        long replyNs = System.nanoTime();
        for (Stack stack : ready) {
            this.nowLowerBoundNs = stack.sentNs;
            AckApplier.apply(this.player, stack.acks, stack.id, replyNs);
        }
        return true;
    }

    /**
     * The send time of the newest stack the client has echoed: the client's clock is at least
     * there. Long.MIN_VALUE before any echo.
     */
    public long nowLowerBoundNs() {
        return this.nowLowerBoundNs;
    }
}
