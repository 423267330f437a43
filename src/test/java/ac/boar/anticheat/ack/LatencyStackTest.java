/*
 * Checks that acknowledgments queued on a player take effect only when the client echoes the
 * latency stack that carries them. Each test builds an ExampleHost, queues or sends SeatOffsetAck
 * values, and flushes. It then reads the NetworkStackLatencyPacket list out of the host's outgoing
 * packets and echoes timestamps back. The player's seatOffset shows which acknowledgments have
 * been applied, and in what order.
 */
package ac.boar.anticheat.ack;

import ac.boar.anticheat.ack.types.SeatOffsetAck;
import ac.boar.example.ExampleHost;

import java.nio.file.Path;
import java.util.List;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.packet.NetworkStackLatencyPacket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class LatencyStackTest {
    @TempDir
    Path data;

    /**
     * Picks the latency stacks out of everything sent to the client, keeping send order, so index
     * 0 is always the earliest stack.
     */
    private static List<NetworkStackLatencyPacket> stacks(ExampleHost host) {
        return host.toClient.stream().filter(NetworkStackLatencyPacket.class::isInstance).map(NetworkStackLatencyPacket.class::cast).toList();
    }

    /**
     * Answers one chosen stack by its timestamp, unlike answerLatency, so a test decides which
     * stack the client echoes and in what order.
     */
    private static void echo(ExampleHost host, NetworkStackLatencyPacket stack) {
        NetworkStackLatencyPacket reply = new NetworkStackLatencyPacket();
        reply.setTimestamp(stack.getTimestamp());
        host.client(reply);
    }

    @Test
    void acksApplyOnlyOnEchoAndInQueueOrder() throws Exception {
        ExampleHost host = new ExampleHost(this.data, "Alex");
        host.player.queueAcknowledgment(new SeatOffsetAck(Vector3f.from(0, 1, 0)));
        host.player.queueAcknowledgment(new SeatOffsetAck(Vector3f.from(0, 2, 0)));
        // Both queued acks go into a single stack. Until it is echoed the seat offset stays zero
        // and the latency clock's lower bound is still Long.MIN_VALUE.
        host.player.getLatencyUtil().flush();
        assertEquals(1, stacks(host).size());
        assertEquals(Vector3f.ZERO, host.player.seatOffset);
        assertEquals(Long.MIN_VALUE, host.player.getLatencyUtil().nowLowerBoundNs());

        // Applying in queue order leaves the second offset, 0/2/0, in place; the first is
        // overwritten.
        host.answerLatency();
        assertEquals(Vector3f.from(0, 2, 0), host.player.seatOffset);
        assertFalse(host.player.getLatencyUtil().nowLowerBoundNs() == Long.MIN_VALUE);
        // An echo of an id already applied, or never sent, changes nothing.
        assertFalse(host.player.getLatencyUtil().receive(stacks(host).getFirst().getTimestamp()));
        assertFalse(host.player.getLatencyUtil().receive(999));
    }

    @Test
    void sentStackSplitsWhatIsQueuedAfterIt() throws Exception {
        ExampleHost host = new ExampleHost(this.data, "Alex");
        host.player.queueAcknowledgment(new SeatOffsetAck(Vector3f.from(0, 1, 0)));
        // sendLatencyStack closes a stack holding everything queued so far plus its own ack. The
        // ack queued after it therefore rides in a second stack, which goes out on flush.
        host.player.sendLatencyStack(new SeatOffsetAck(Vector3f.from(0, 2, 0)));
        host.player.queueAcknowledgment(new SeatOffsetAck(Vector3f.from(0, 3, 0)));
        host.player.getLatencyUtil().flush();
        List<NetworkStackLatencyPacket> stacks = stacks(host);
        assertEquals(2, stacks.size());

        echo(host, stacks.get(0));
        assertEquals(Vector3f.from(0, 2, 0), host.player.seatOffset);
        echo(host, stacks.get(1));
        assertEquals(Vector3f.from(0, 3, 0), host.player.seatOffset);
    }

    @Test
    void echoOfALaterStackAppliesTheEarlierOnesFirst() throws Exception {
        ExampleHost host = new ExampleHost(this.data, "Alex");
        host.player.sendLatencyStack(new SeatOffsetAck(Vector3f.from(0, 1, 0)));
        host.player.sendLatencyStack(new SeatOffsetAck(Vector3f.from(0, 2, 0)));
        host.player.getLatencyUtil().flush();
        // Echoing only the second stack still applies both acks in order, ending at 0/2/0. The
        // first stack's later echo is then refused as already applied.
        echo(host, stacks(host).get(1));
        assertEquals(Vector3f.from(0, 2, 0), host.player.seatOffset);
        assertFalse(host.player.getLatencyUtil().receive(stacks(host).get(0).getTimestamp()));
    }
}
