package ac.boar.anticheat.world;

import ac.boar.example.ExampleHost;

import java.nio.file.Path;

/**
 * Test helper: block ids of the palette the tests use.
 */
public final class TestChunks {
    public static final int AIR = 0, STONE = 1, ICE = 4, WATER = 5, WATER_3 = 8, LILY_PAD = 14,
            BUBBLES_UP = 15, BUBBLES_DOWN = 16, HONEY = 19, DOOR_CLOSED = 24, DOOR_OPEN = 25, DOOR_UPPER = 26,
            STAIRS = 31;

    private TestChunks() {
    }

    /**
     * A host past start game, at feet y 100 in the overworld, with every latency stack answered.
     */
    public static ExampleHost host(Path data) throws Exception {
        ExampleHost host = new ExampleHost(data, "Steve");
        host.startGame(0.5F, 100.0F, 0.5F);
        host.answerLatency();
        return host;
    }
}
