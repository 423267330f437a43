/*
 * Tests the compensated world's record of which blocks the client has. Blocks from a chunk packet
 * become readable only after the client acknowledges the packet through answerLatency. Sub-chunk
 * payloads must decode for both versions and for several bit widths. Broken or requested sections
 * stay unknown until valid data for them is acknowledged. Read tracking tells whether every block
 * read made while a tracker was open hit known data. A last test checks the horse-jump check
 * against the ground under the feet.
 */
package ac.boar.anticheat.world;

import ac.boar.anticheat.ack.types.ChunkLoadAck;
import ac.boar.anticheat.compensated.world.CompensatedWorldImpl;
import ac.boar.anticheat.data.block.BoarBlockState;
import ac.boar.anticheat.prediction.vehicle.HorseJumpBlocks;
import ac.boar.anticheat.util.Dimension;
import ac.boar.anticheat.util.geyser.BoarChunkSection;
import ac.boar.anticheat.util.geyser.SubChunkDecoder;
import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;
import ac.boar.example.ExampleChunk;
import ac.boar.example.ExampleHost;
import ac.boar.mappings.block.BlockMappings;
import ac.boar.mappings.block.Blocks;
import ac.boar.mappings.block.Properties;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalInt;

import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.SubChunkData;
import org.cloudburstmc.protocol.bedrock.data.SubChunkRequestResult;
import org.cloudburstmc.protocol.bedrock.packet.LevelChunkPacket;
import org.cloudburstmc.protocol.bedrock.packet.SubChunkPacket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ac.boar.anticheat.world.TestChunks.AIR;
import static ac.boar.anticheat.world.TestChunks.BUBBLES_DOWN;
import static ac.boar.anticheat.world.TestChunks.DOOR_CLOSED;
import static ac.boar.anticheat.world.TestChunks.DOOR_UPPER;
import static ac.boar.anticheat.world.TestChunks.HONEY;
import static ac.boar.anticheat.world.TestChunks.ICE;
import static ac.boar.anticheat.world.TestChunks.LILY_PAD;
import static ac.boar.anticheat.world.TestChunks.STAIRS;
import static ac.boar.anticheat.world.TestChunks.STONE;
import static ac.boar.anticheat.world.TestChunks.WATER;
import static ac.boar.anticheat.world.TestChunks.host;
import static ac.boar.example.ExampleChunk.index;
import static ac.boar.example.ExampleChunk.subChunk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChunkWorldTest {
    @TempDir
    Path data;

    /**
     * Opens a tracker, reads layer 0 at one block and reports whether that read hit known data.
     * try-with-resources closes the tracker before returning, so the probe does not leak into
     * trackers the caller opened.
     */
    private static boolean known(CompensatedWorldImpl world, int x, int y, int z) {
        try (CompensatedWorldImpl.KnownBlockReads reads = world.trackBlockReads()) {
            world.getBlockState(x, y, z, 0);
            return reads.known();
        }
    }

    @Test
    void chunkIsReadableBlockByBlockOnceTheClientHasIt() throws Exception {
        ExampleHost host = host(this.data);
        CompensatedWorldImpl world = host.player.compensatedWorld;
        ExampleChunk chunk = new ExampleChunk().fill(60, 60, STONE)
                .set(1, 61, 1, WATER).set(1, 62, 1, LILY_PAD)
                .set(3, 61, 3, BUBBLES_DOWN).set(3, 62, 3, WATER)
                .set(5, 61, 5, DOOR_CLOSED).set(5, 62, 5, DOOR_UPPER)
                // A stair with water in its layer 1, as a waterlogged block is sent.
                .set(7, 61, 7, STAIRS).set(7, 61, 7, 1, WATER);
        // The chunk is only sent here; until answerLatency the position reads as unloaded, and an
        // unknown block reads as air.
        host.server(chunk.packet(0, 0));

        // Sent but not yet acknowledged: the client may not have it.
        assertFalse(world.isChunkLoadedAt(1.5F, 1.5F));
        assertFalse(known(world, 1, 60, 1));
        assertTrue(world.getBlockState(1, 60, 1, 0).isAir());

        host.answerLatency();
        assertTrue(world.isChunkLoadedAt(1.5F, 1.5F));
        // Columns 0 through 15 lie in chunk 0,0, which was sent. x 16 falls in chunk 1,0, which
        // never was.
        assertTrue(world.hasChunksAt(0, 0, 15, 15));
        assertFalse(world.hasChunksAt(0, 0, 16, 0));
        assertTrue(known(world, 1, 60, 1));
        // A stone block collides as one full unit box at its own position.
        assertEquals(List.of(new Box(1, 60, 1, 2, 61, 2)), world.getBlockState(1, 60, 1, 0).findCollision(host.player, Vector3i.from(1, 60, 1), Box.EMPTY, false));
        BoarBlockState water = world.getBlockState(1, 61, 1, 0);
        assertTrue(water.is(Blocks.WATER));
        // Level 0 is the source water that was placed, not flowing water.
        assertEquals(0, water.get(Properties.LEVEL));
        assertTrue(world.getBlockState(1, 62, 1, 0).is(Blocks.LILY_PAD));
        BoarBlockState bubbles = world.getBlockState(3, 61, 3, 0);
        assertTrue(bubbles.is(Blocks.BUBBLE_COLUMN));
        assertTrue(bubbles.get(Properties.DRAG));
        // The downward bubble column reports drag and also counts as waterlogged.
        assertTrue(bubbles.isWaterlogged());
        assertTrue(BlockMappings.get().getDoorBlocks().contains(world.getBlockState(5, 61, 5, 0).block()));
        assertTrue(BlockMappings.get().getDoorBlocks().contains(world.getBlockState(5, 62, 5, 0).block()));
        // Layer 1 of the stair holds the water; layer 0 is the stair itself with two collision
        // boxes. Layer 1 elsewhere is air.
        assertTrue(world.getBlockState(7, 61, 7, 1).is(Blocks.WATER));
        assertEquals(2, world.getBlockState(7, 61, 7, 0).getCollisionBoxes().size());
        assertTrue(world.getBlockState(2, 61, 2, 1).isAir());

        // Sections above the highest one sent are air; so is everything below the world.
        assertTrue(known(world, 1, 64, 1));
        assertTrue(world.getBlockState(1, 64, 1, 0).isAir());
        assertTrue(known(world, 1, -65, 1));
        assertTrue(world.getBlockState(1, -65, 1, 0).isAir());
        // A chunk never sent is unknown.
        assertFalse(known(world, 20, 60, 1));
    }

    @Test
    void subChunkFormatDecodes() {
        int[] mixed = new int[4096];
        for (int i = 0; i < 4096; i++) {
            // Every fifth index holds 300 and the rest hold i % 3, giving a four-entry palette: i
            // 0 is 300, i 1 is 1, i 5 is 300, i 8 is 2.
            mixed[i] = i % 5 == 0 ? 300 : i % 3;
        }
        int[] water = new int[4096];
        water[index(15, 15, 15)] = WATER;
        int[] single = new int[4096];
        Arrays.fill(single, STONE);
        // Covers bit widths 3 and 16 for both format versions. Only version 9 carries a y index
        // (-2 here); version 8 reads as NO_Y_INDEX.
        for (int bits : new int[]{3, 16}) {
            for (int version : new int[]{8, 9}) {
                ByteBuffer buffer = ByteBuffer.wrap(subChunk(version, -2, bits, mixed, water)).order(ByteOrder.LITTLE_ENDIAN);
                SubChunkDecoder.SubChunk sub = SubChunkDecoder.read(buffer, AIR);
                assertEquals(version == 9 ? -2 : SubChunkDecoder.NO_Y_INDEX, sub.yIndex());
                // Decoding must consume exactly the bytes of the sub-chunk, no more and no less.
                assertFalse(buffer.hasRemaining());
                for (int i = 0; i < 4096; i++) {
                    // The flat index puts get's first coordinate in bits 8 to 11, its second in
                    // bits 0 to 3 and its third in bits 4 to 7. For example, i 0x123 is get(1, 3,
                    // 2).
                    assertEquals(mixed[i], sub.section().get(i >> 8, i & 15, i >> 4 & 15, 0));
                    assertEquals(water[i], sub.section().get(i >> 8, i & 15, i >> 4 & 15, 1));
                }
            }
        }
        // Zero bits: one palette entry, no words. A missing layer 1 is air.
        BoarChunkSection stone = SubChunkDecoder.read(ByteBuffer.wrap(subChunk(8, 0, 0, single)).order(ByteOrder.LITTLE_ENDIAN), AIR).section();
        assertEquals(STONE, stone.get(4, 5, 6, 0));
        assertEquals(AIR, stone.get(4, 5, 6, 1));

        byte[] oldVersion = subChunk(8, 0, 0, single);
        // Changing the leading version byte to 1 makes the decoder throw rather than return a
        // section.
        oldVersion[0] = 1;
        assertThrows(IllegalArgumentException.class, () -> SubChunkDecoder.read(ByteBuffer.wrap(oldVersion), AIR));
        byte[] persistent = subChunk(8, 0, 0, single);
        persistent[2] = 0;
        assertThrows(IllegalArgumentException.class, () -> SubChunkDecoder.read(ByteBuffer.wrap(persistent), AIR));
    }

    @Test
    void partialAndRequestedSectionsStayUnknownUntilSent() throws Exception {
        ExampleHost host = host(this.data);
        CompensatedWorldImpl world = host.player.compensatedWorld;
        // Stone in the lowest section (y -64) and in the one above it (y -48).
        LevelChunkPacket packet = new ExampleChunk().set(0, -64, 0, STONE).set(0, -48, 0, STONE).packet(0, 0);
        // The second section does not decode, so it stays unknown.
        byte[] payload = packet.getData();
        // Takes the length of a one-section packet's data as the offset of the second section.
        // Writing 7 there stops that section from decoding.
        int second = new ExampleChunk().set(0, -64, 0, STONE).packet(0, 0).getData().length;
        payload[second] = 7;
        packet.setData(payload);
        host.server(packet);
        host.answerLatency();
        assertTrue(known(world, 0, -64, 0));
        assertFalse(known(world, 0, -48, 0));
        // The section at y -32 lies above the highest section sent, so it reads as known air.
        assertTrue(known(world, 0, -32, 0));

        // With sub-chunk requests every section is unknown until it arrives on its own; a failed
        // request leaves its section unknown.
        LevelChunkPacket requested = new ExampleChunk().packet(0, 0);
        // With this flag set, the chunk packet installs no sections of its own.
        requested.setRequestSubChunks(true);
        host.server(requested);
        host.answerLatency();
        assertFalse(known(world, 0, -64, 0));
        SubChunkPacket sub = new SubChunkPacket();
        // Offsets are added to the center y of -3, giving section indices -3, -2 and -1, which
        // start at y -48, -32 and -16. These become ice, all air and not found.
        sub.setCenterPosition(Vector3i.from(0, -3, 0));
        sub.getSubChunks().add(subChunkData(Vector3i.from(0, 0, 0), SubChunkRequestResult.SUCCESS, subChunk(8, 0, 0, filled(ICE))));
        sub.getSubChunks().add(subChunkData(Vector3i.from(0, 1, 0), SubChunkRequestResult.SUCCESS_ALL_AIR, null));
        sub.getSubChunks().add(subChunkData(Vector3i.from(0, 2, 0), SubChunkRequestResult.CHUNK_NOT_FOUND, null));
        host.server(sub);
        // The sub-chunks are not applied until the client acknowledges them.
        assertFalse(known(world, 0, -48, 0));
        host.answerLatency();
        // 0.98 is the friction of the ice now filling the section at y -48. The all-air section
        // becomes known, and the not-found one stays unknown.
        assertEquals(0.98F, world.getBlockState(0, -48, 0, 0).getFriction());
        assertTrue(known(world, 0, -32, 0));
        assertFalse(known(world, 0, -16, 0));

        // An ack whose arrays disagree is not installed; a chunk of another dimension drops the
        // old dimension's chunks.
        world.loadChunk(new ChunkLoadAck(1, 0, Dimension.OVERWORLD, new BoarChunkSection[24], new boolean[23]));
        assertFalse(world.isChunkLoadedAt(16.5F, 0.5F));
        // A chunk of another dimension removes chunk 0,0 of the old one and moves the minimum y to
        // 0.
        world.loadChunk(new ChunkLoadAck(2, 0, Dimension.NETHER, new BoarChunkSection[8], new boolean[8]));
        assertTrue(world.isChunkLoadedAt(32.5F, 0.5F));
        assertFalse(world.isChunkLoadedAt(0.5F, 0.5F));
        assertEquals(0, world.getMinY());
    }

    /**
     * One layer of 4096 entries, all set to the given id.
     */
    private static int[] filled(int id) {
        int[] layer = new int[4096];
        Arrays.fill(layer, id);
        return layer;
    }

    private static SubChunkData subChunkData(Vector3i offset, SubChunkRequestResult result, byte[] payload) {
        SubChunkData data = new SubChunkData();
        data.setPosition(offset);
        data.setResult(result);
        data.setData(payload);
        return data;
    }

    @Test
    void blockReadTrackingNestsAndCountsEveryKindOfRead() throws Exception {
        ExampleHost host = host(this.data);
        CompensatedWorldImpl world = host.player.compensatedWorld;
        // Stone across y 0, id 999 at (2, 1, 2) and a lily pad at (4, 1, 4).
        new ExampleChunk().fill(0, 0, STONE).set(2, 1, 2, 999).set(4, 1, 4, LILY_PAD).load(host, 0, 0);

        try (CompensatedWorldImpl.KnownBlockReads outer = world.trackBlockReads()) {
            try (CompensatedWorldImpl.KnownBlockReads inner = world.trackBlockReads()) {
                assertEquals(OptionalInt.of(STONE), world.getKnownMappedRawBlockAt(1, 0, 1, 0));
                assertTrue(inner.known());
            }
            // Read after the inner tracker closed: only the outer one sees it.
            try (CompensatedWorldImpl.KnownBlockReads inner = world.trackBlockReads()) {
                // Reports a read in chunk column x 20, which was never sent, so every tracker open
                // at this moment counts it as unknown.
                world.observeBlockRead(20, 40, 1, 1);
                assertFalse(inner.known());
            }
            // The outer tracker was open during the unknown read above, so it fails as well.
            assertFalse(outer.known());
        }
        // An id outside the palette is known raw but not mapped, and reads as a state without a block.
        try (CompensatedWorldImpl.KnownBlockReads reads = world.trackBlockReads()) {
            // The raw lookup finds 999 and counts it as known. Turning it into a block state then
            // fails to map, which marks the reads as not known.
            assertEquals(OptionalInt.of(999), world.getKnownRawBlockAt(2, 1, 2, 0));
            assertTrue(reads.known());
            assertNull(world.getBlockState(2, 1, 2, 0).block());
            assertFalse(reads.known());
        }
        try (CompensatedWorldImpl.KnownBlockReads reads = world.trackBlockReads()) {
            assertTrue(world.getKnownMappedRawBlockAt(2, 1, 2, 0).isEmpty());
            assertFalse(reads.known());
        }

        // A boat breaking a lily pad writes air into the known section; an unknown one is left alone.
        world.updateBlock(Vector3i.from(4, 1, 4), 0, host.player.mappingInfo.airId());
        assertTrue(world.getBlockState(4, 1, 4, 0).isAir());
        assertTrue(world.getBlockState(4, 0, 4, 0).is(world.getBlockState(1, 0, 1, 0).block()));
        // x 20 lies in a chunk never sent, so the update does not make that position known.
        world.updateBlock(Vector3i.from(20, 50, 4), 0, STONE);
        assertFalse(known(world, 20, 50, 4));
    }

    @Test
    void horseJumpIsPreventedByTheMaterialUnderTheFeet() throws Exception {
        // Honey under the feet prevents it; air above stone reads the stone below; unknown ground
        // gives null.
        ExampleHost host = host(this.data);
        new ExampleChunk().fill(0, 0, STONE).set(8, 1, 8, HONEY).load(host, 0, 0);
        // The feet are within the honey block's cell at y 1, standing on it, so the jump is
        // prevented.
        host.player.setPos(new Vec3(8.5F, 1.9375F, 8.5F));
        assertEquals(Boolean.TRUE, HorseJumpBlocks.preventsJump(host.player, new Box(8, 1.9375F, 8, 9, 3, 9)));
        // The feet are at y 1, in air above the stone floor, so the check reads the stone and the
        // jump is allowed.
        host.player.setPos(new Vec3(2.5F, 1.0F, 2.5F));
        assertEquals(Boolean.FALSE, HorseJumpBlocks.preventsJump(host.player, new Box(2, 1, 2, 3, 3, 3)));
        // Chunk column x 20 was never loaded, so the ground is unknown and the result is null.
        host.player.setPos(new Vec3(20.5F, 40.0F, 2.5F));
        assertNull(HorseJumpBlocks.preventsJump(host.player, new Box(20, 40, 2, 21, 42, 3)));
    }
}
