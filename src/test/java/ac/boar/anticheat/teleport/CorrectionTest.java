/*
 * Tests how the host handles position corrections, server teleports and dimension switches for a
 * player standing on a stone floor. Each test drives an ExampleHost with client inputs, server
 * packets and latency answers. It then checks acceptedInputCount, the move packets sent to the
 * client and the teleport flags. answerLatency is the point at which the client acknowledges
 * everything the server has sent so far, so the order of client, server and answerLatency calls is
 * what every assertion depends on.
 */
package ac.boar.anticheat.teleport;

import ac.boar.anticheat.world.TestChunks;
import ac.boar.example.ExampleChunk;
import ac.boar.example.ExampleHost;

import java.nio.file.Path;
import java.util.List;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.PlayerActionType;
import org.cloudburstmc.protocol.bedrock.packet.ChangeDimensionPacket;
import org.cloudburstmc.protocol.bedrock.packet.MovePlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerActionPacket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A player standing on a stone floor whose top is y 64.
 */
class CorrectionTest {
    /**
     * Sits 1.62 above the feet height that standing() passes to startGame, at the same x and z, so
     * an input at this point with no motion is the player standing still.
     */
    private static final Vector3f EYES = Vector3f.from(0.5F, 65.62F, 0.5F);

    /**
     * JUnit gives each test its own fresh directory, which standing() hands to ExampleHost as its
     * data path.
     */
    @TempDir
    Path data;

    /**
     * Starts at feet (0.5, 64, 0.5) and fills chunk 0,0 with stone from y -64 through 63, giving a
     * floor whose top is y 64. It then sends one still input at EYES, so each test begins from an
     * accepted position with no corrections yet.
     */
    private ExampleHost standing() throws Exception {
        ExampleHost host = new ExampleHost(this.data, "Steve");
        host.startGame(0.5F, 64.0F, 0.5F);
        new ExampleChunk().fill(-64, 63, TestChunks.STONE).load(host, 0, 0);
        host.client(host.input(EYES, Vector3f.ZERO));
        return host;
    }

    @Test
    void correctionStaysPendingUntilTheClientAcknowledgesIt() throws Exception {
        ExampleHost host = this.standing();
        // Baseline for the counter; each later step checks how many more inputs were accepted
        // since this point.
        long accepted = host.player.acceptedInputCount;
        assertEquals(0, host.corrections().size());

        // Claims the player is one block further along x with zero motion. The input is not
        // accepted, since the count is unchanged, and a TELEPORT move back to EYES is queued.
        host.client(host.input(Vector3f.from(1.5F, 65.62F, 0.5F), Vector3f.ZERO));
        assertEquals(accepted, host.player.acceptedInputCount);
        MovePlayerPacket correction = host.corrections().getFirst();
        assertEquals(MovePlayerPacket.Mode.TELEPORT, correction.getMode());
        assertEquals(EYES, correction.getPosition());
        assertTrue(host.player.getTeleportUtil().hasPendingCorrection());

        // The two inputs the client sent before it got the correction are no new offence: not
        // flagged, not rejected, and no other correction is sent.
        for (int i = 0; i < 2; i++) {
            host.client(host.input(Vector3f.from(1.5F, 65.62F, 0.5F), Vector3f.ZERO));
        }
        assertEquals(accepted + 2, host.player.acceptedInputCount);
        assertEquals(1, host.corrections().size());

        // The client acknowledges the correction here, so the teleport ends. The next input, back
        // at EYES, is accepted and starts the cooldown without sending anything new.
        host.answerLatency();
        assertFalse(host.player.getTeleportUtil().isTeleporting());
        host.client(host.input(EYES, Vector3f.ZERO));
        assertEquals(accepted + 3, host.player.acceptedInputCount);
        assertTrue(host.player.getTeleportUtil().isCorrectionCooldown());
        assertEquals(1, host.corrections().size());
    }

    @Test
    void clientThatStaysOffIsCorrectedAgainOnlyAfterTheCooldown() throws Exception {
        ExampleHost host = this.standing();
        // Each correction is acknowledged at once; the two inputs after one get none.
        for (int i = 0; i < 4; i++) {
            host.client(host.input(Vector3f.from(1.5F, 65.62F, 0.5F), Vector3f.ZERO));
            host.answerLatency();
        }
        // Worked through: input 1 is corrected, inputs 2 and 3 are the two that get none, and
        // input 4 is corrected again, so two corrections in total.
        assertEquals(2, host.corrections().size());
    }

    @Test
    void serverTeleportMovesThePlayerOnlyOnceAcknowledged() throws Exception {
        ExampleHost host = this.standing();
        // Takes the latest teleport record with the lowest long as the bound. assertNotSame below
        // shows the server move registers a new record at once, before any acknowledgement.
        var before = host.player.getTeleportUtil().getLastTeleportSince(Long.MIN_VALUE);
        MovePlayerPacket teleport = new MovePlayerPacket();
        teleport.setRuntimeEntityId(host.player.runtimeEntityId);
        teleport.setPosition(Vector3f.from(4.5F, 65.62F, 4.5F));
        teleport.setMode(MovePlayerPacket.Mode.TELEPORT);
        host.server(teleport);
        assertNotSame(before, host.player.getTeleportUtil().getLastTeleportSince(Long.MIN_VALUE));
        assertTrue(host.player.getTeleportUtil().isTeleporting());

        // The client has not handled it yet, so it still stands where it was. The only move
        // sent to the client is the server's own.
        host.client(host.input(EYES, Vector3f.ZERO));
        assertEquals(List.of(teleport), host.corrections());

        // Acknowledges the server teleport. Only after this is an input at the new position
        // accepted with no pending correction left.
        host.answerLatency();
        long accepted = host.player.acceptedInputCount;
        host.client(host.input(Vector3f.from(4.5F, 65.62F, 4.5F), Vector3f.ZERO));
        assertEquals(accepted + 1, host.player.acceptedInputCount);
        assertEquals(List.of(teleport), host.corrections());
        assertFalse(host.player.getTeleportUtil().hasPendingCorrection());
    }

    @Test
    void dimensionSwitchLandsThePlayerAndHoldsTheLoadingScreenWhenAcknowledged() throws Exception {
        ExampleHost host = this.standing();
        ChangeDimensionPacket change = new ChangeDimensionPacket();
        change.setDimension(1);
        change.setPosition(Vector3f.from(8.5F, 33.62F, 8.5F));
        // Before the echo, the switch is only counted as pending. The world keeps the old minimum
        // y of -64 and no loading screen is shown.
        host.server(change);
        assertEquals(1, host.player.pendingDimensionSwitches);
        assertEquals(-64, host.player.compensatedWorld.getMinY());
        assertFalse(host.player.inLoadingScreen);
        // The client lands before it echoes the switch: taken as claimed, nothing corrected.
        host.client(host.input(Vector3f.from(8.5F, 33.62F, 8.5F), Vector3f.ZERO));
        assertEquals(List.of(), host.corrections());

        // The echo applies the switch: the pending count drops to 0 and the world's minimum y
        // becomes 0 for dimension 1.
        host.answerLatency();
        assertEquals(0, host.player.pendingDimensionSwitches);
        assertEquals(0, host.player.compensatedWorld.getMinY());
        long accepted = host.player.acceptedInputCount;
        host.client(host.input(Vector3f.from(8.5F, 33.62F, 8.5F), Vector3f.ZERO));
        assertEquals(accepted + 1, host.player.acceptedInputCount);
        // No chunk was sent around (8.5, 8.5) in the new dimension, so the accepted input leaves
        // the player inside an unloaded chunk.
        assertTrue(host.player.insideUnloadedChunk);

        // The loading screen holds from the switch's echo until the client reports the dimension
        // loaded.
        assertTrue(host.player.inLoadingScreen);
        PlayerActionPacket loaded = new PlayerActionPacket();
        loaded.setAction(PlayerActionType.DIMENSION_CHANGE_SUCCESS);
        host.client(loaded);
        assertFalse(host.player.inLoadingScreen);
    }
}
