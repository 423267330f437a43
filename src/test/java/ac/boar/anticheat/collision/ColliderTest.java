/*
 * Checks Collider's box moves against a small world. Each test loads a stone floor, plus a few
 * extra blocks, into chunk 0/0 through ExampleHost. It then moves a box with collideActorBox, the
 * boat path that carries a DepenetrationState from move to move, or with collideBox, which takes a
 * step height. The results are read from the MoveResult's finalBox, clippedMovement and
 * requestedMovement. Further tests cover EntityTicker's water current and a client-side boat
 * entity that blocks only once its add is acknowledged.
 */
package ac.boar.anticheat.collision;

import ac.boar.anticheat.compensated.world.CompensatedWorldImpl;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.prediction.ticker.base.EntityTicker;
import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;
import ac.boar.example.ExampleChunk;
import ac.boar.example.ExampleHost;

import java.nio.file.Path;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.packet.AddEntityPacket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ac.boar.anticheat.world.TestChunks.DOOR_CLOSED;
import static ac.boar.anticheat.world.TestChunks.DOOR_UPPER;
import static ac.boar.anticheat.world.TestChunks.STAIRS;
import static ac.boar.anticheat.world.TestChunks.STONE;
import static ac.boar.anticheat.world.TestChunks.WATER;
import static ac.boar.anticheat.world.TestChunks.WATER_3;
import static ac.boar.anticheat.world.TestChunks.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Boat and horse moves through a stone floor whose top is y 1, in chunk 0/0 only.
 */
class ColliderTest {
    @TempDir
    Path data;

    /**
     * Adds the stone floor to the given chunk, then sends it as chunk 0/0; every other chunk stays
     * unsent, and therefore unknown.
     */
    private BoarPlayer world(ExampleChunk chunk) throws Exception {
        ExampleHost host = host(this.data);
        chunk.fill(0, 0, STONE).load(host, 0, 0);
        return host.player;
    }

    // A boat-sized box, 1.4 wide and 0.5625 high, with its lower corner at x/y/z.
    private static Box boat(float x, float y, float z) {
        return new Box(x, y, z, x + 1.4F, y + 0.5625F, z + 1.4F);
    }

    @Test
    void boatStopsAtAWallAndOnTheFloor() throws Exception {
        ExampleChunk chunk = new ExampleChunk();
        // A one-block stone wall at x 5 on top of the floor, running the whole chunk along z.
        for (int z = 0; z < 16; z++) chunk.set(5, 1, z, STONE);
        BoarPlayer player = this.world(chunk);
        Vec3 move = new Vec3(2.0F, -0.04F, 0.0F);
        // The boat spans x 2 to 3.4 and asks to move 2 in x. It stops with maxX at the wall face,
        // 5, so it moves only 1.6. The -0.04 fall is clipped to 0 on the floor at y 1, while
        // requestedMovement still holds the full 2.
        Collider.MoveResult result = Collider.collideActorBox(player, boat(2, 1, 2), move, new DepenetrationState(), false);
        assertEquals(5.0F, result.finalBox().maxX, 1.0E-5F);
        assertEquals(0.0F, result.clippedMovement().y);
        assertEquals(1.0F, result.finalBox().minY);
        assertEquals(2.0F, result.requestedMovement().x);
    }

    @Test
    void boatLandsOnAStepButDoesNotClimbIt() throws Exception {
        // Stairs at 8/1/8: a half-block slab, and the upper step over x 8.5 to 9.
        BoarPlayer player = this.world(new ExampleChunk().set(8, 1, 8, STAIRS));
        DepenetrationState depenetration = new DepenetrationState();
        Vec3 fall = new Vec3(0.0F, -1.0F, 0.0F);
        // At x 8.2 to 9.6 the boat covers the upper step (8.5 to 9), so falling 1 from y 2.3 lands
        // it at 2.0. At x 6.9 to 8.3 it reaches only the slab, landing at 1.5.
        assertEquals(2.0F, Collider.collideActorBox(player, boat(8.2F, 2.3F, 7.8F), fall, depenetration, false).finalBox().minY);
        assertEquals(1.5F, Collider.collideActorBox(player, boat(6.9F, 2.3F, 7.8F), fall, depenetration, false).finalBox().minY);
        // Pushed sideways at floor level, the boat stops on the stairs' side at x 8 and stays at y
        // 1 rather than climbing.
        Collider.MoveResult into = Collider.collideActorBox(player, boat(6.0F, 1.0F, 7.8F), new Vec3(1.0F, 0.0F, 0.0F), depenetration, false);
        assertEquals(8.0F, into.finalBox().maxX, 1.0E-5F);
        assertEquals(1.0F, into.finalBox().minY);
    }

    @Test
    void boatIsPushedOutOfAnOverlapOnlyAsFarAsAllowed() throws Exception {
        BoarPlayer player = this.world(new ExampleChunk());
        // Sunk 0.25 into the floor: minY is 0.75 against a floor top of 1.
        Box sunk = boat(2, 0.75F, 2);
        DepenetrationState depenetration = new DepenetrationState();
        // Even a zero move pushes the box up onto the floor top, clips nothing in y, and records
        // the penetration in the state.
        Collider.MoveResult first = Collider.collideActorBox(player, sunk, new Vec3(0, 0, 0), depenetration, false);
        assertEquals(1.0F, first.finalBox().minY);
        assertEquals(0.0F, first.clippedMovement().y);
        assertTrue(depenetration.penetratedLastMove());
        // A second overlapping move with the same state sets consecutivelyPenetrated.
        Collider.collideActorBox(player, sunk, new Vec3(0, 0, 0), depenetration, false);
        assertTrue(depenetration.consecutivelyPenetrated());
        // Penetrating twice in a row takes away the base allowance, so the box stays where it is.
        assertEquals(sunk, Collider.collideActorBox(player, sunk, new Vec3(0, 0, 0), depenetration, false).finalBox());
    }

    @Test
    void boatPassesThroughAOneWayDoorBoxButNotBackIntoIt() throws Exception {
        // A closed door at x 10 to 10.1875, over the floor.
        BoarPlayer player = this.world(new ExampleChunk().set(10, 1, 10, DOOR_CLOSED).set(10, 2, 10, DOOR_UPPER));
        // The box spans x 9.5 to 10.9, so it overlaps the door slab at x 10 to 10.1875.
        Box inDoor = boat(9.5F, 1.0F, 10.0F);
        Vec3 forward = new Vec3(0.8F, 0.0F, 0.0F);

        // Not registered as one-way, the door pushes the boat out first.
        DepenetrationState plain = new DepenetrationState();
        // A fresh state registers no one-way boxes, so the overlap counts as penetration and the
        // box does not simply move 0.8.
        Collider.MoveResult pushed = Collider.collideActorBox(player, inDoor, forward, plain, false);
        assertTrue(plain.penetratedLastMove());
        assertNotEquals(inDoor.offset(0.8F, 0, 0), pushed.finalBox());

        DepenetrationState depenetration = new DepenetrationState();
        // Registers the door boxes the boat already overlaps as one-way. The same move then passes
        // straight through them with no penetration.
        OneWayCollision.collectInsideActor(player, depenetration, inDoor);
        assertEquals(1, depenetration.oneWayBoxes().size());
        Collider.MoveResult through = Collider.collideActorBox(player, inDoor, forward, depenetration, false);
        assertEquals(inDoor.offset(0.8F, 0, 0), through.finalBox());
        assertFalse(depenetration.penetratedLastMove());

        // Once the boat has left it, the door box is a plain collider again.
        depenetration.removeSeparatedOneWayBoxes(through.finalBox());
        assertTrue(depenetration.oneWayBoxes().isEmpty());
        // Moving back by 0.8, the box now stops on the door's far face, minX 10.1875.
        Collider.MoveResult back = Collider.collideActorBox(player, through.finalBox(), new Vec3(-0.8F, 0, 0), depenetration, false);
        assertEquals(10.1875F, back.finalBox().minX, 1.0E-5F);
    }

    @Test
    void horseStepsUpALedgeOnlyWithTheControlledStepHeight() throws Exception {
        ExampleChunk chunk = new ExampleChunk();
        // A one-block ledge at x 12 on top of the floor, with its top at y 2.
        for (int z = 0; z < 16; z++) chunk.set(12, 1, z, STONE);
        BoarPlayer player = this.world(chunk);
        CompensatedWorldImpl world = player.compensatedWorld;
        // A horse box 1.4 wide and 1.6 high, whose front face at 11.9 is 0.1 short of the ledge.
        Box horse = new Box(10.5F, 1.0F, 4.0F, 11.9F, 2.6F, 5.4F);
        Vec3 move = new Vec3(0.3F, -0.0784F, 0.0F);

        // trackBlockReads records whether every block read inside the try block came from loaded
        // data; known() is checked before the tracker closes.
        try (CompensatedWorldImpl.KnownBlockReads reads = world.trackBlockReads()) {
            // A step height of 1.0625 covers the 1-high ledge, so the 0.3 move goes through whole
            // and the box ends on top of it at y 2.
            Collider.MoveResult stepped = Collider.collideBox(player, horse, move, 1.0625F, true);
            assertEquals(2.0F, stepped.finalBox().minY, 1.0E-5F);
            assertEquals(0.3F, stepped.clippedMovement().x);
            // With a step height of 0.5625 the ledge is too high: the box stays at y 1 and stops
            // against it at x 12.
            Collider.MoveResult blocked = Collider.collideBox(player, horse, move, 0.5625F, true);
            assertEquals(1.0F, blocked.finalBox().minY);
            assertEquals(12.0F, blocked.finalBox().maxX, 1.0E-5F);
            // The ground probe: a 0.001 downward move is clipped on the floor.
            assertEquals(0.0F, Collider.collideBox(player, horse, new Vec3(0, -0.001F, 0), 0.0F, false).clippedMovement().y);
            assertTrue(reads.known());
        }
        // Reaching into chunk 1/0, which was never sent, makes the collision unknown.
        try (CompensatedWorldImpl.KnownBlockReads reads = world.trackBlockReads()) {
            // The box spans x 14.5 to 15.9; moving it 0.3 reaches x 16.2, past the edge of chunk
            // 0/0.
            Collider.collideBox(player, new Box(14.5F, 1.0F, 4.0F, 15.9F, 2.6F, 5.4F), move, 1.0625F, true);
            assertFalse(reads.known());
        }
    }

    @Test
    void waterCurrentPushesTowardsTheLowerLevel() throws Exception {
        // A source next to a level 3 flow runs towards +x; two sources side by side are still.
        BoarPlayer player = this.world(new ExampleChunk()
                .set(2, 1, 14, WATER).set(3, 1, 14, WATER_3)
                .set(6, 1, 14, WATER).set(7, 1, 14, WATER));
        EntityTicker fluids = new EntityTicker(player);
        // A box inside the source at 2/1/14, which has the level 3 flow on its +x side.
        Box inSource = new Box(2.1F, 1.0F, 14.1F, 2.9F, 1.5F, 14.9F);
        Vec3 push = fluids.fluidPushFor(inSource);
        // The push is 0.014 along +x only. The same box shifted 4 in x, into the two side-by-side
        // sources, gets no push at all.
        assertEquals(0.014F, push.x, 1.0E-6F);
        assertEquals(0.0F, push.y);
        assertEquals(0.0F, push.z);
        assertTrue(fluids.touchesWater(inSource));
        assertEquals(0.0F, fluids.fluidPushFor(inSource.offset(4, 0, 0)).lengthSquared());
        // One block higher up, the box is out of the water, though the box itself at its original
        // height still counts as containing fluid.
        assertFalse(fluids.touchesWater(inSource.offset(0, 1, 0)));
        assertTrue(player.containsFluid(inSource));
    }

    @Test
    void aBoatTheClientHasIsSolid() throws Exception {
        ExampleHost host = host(this.data);
        AddEntityPacket add = new AddEntityPacket();
        add.setRuntimeEntityId(10);
        add.setUniqueEntityId(110);
        add.setIdentifier("minecraft:boat");
        // The boat sits at y 64.375, just under the player box's feet at 65, and the player box at
        // x 0.7 to 1.3 is over it.
        add.setPosition(Vector3f.from(1.0F, 64.375F, 1.0F));
        add.setMotion(Vector3f.ZERO);
        add.setRotation(Vector2f.ZERO);
        host.server(add);
        Box player = new Box(0.7F, 65.0F, 0.7F, 1.3F, 66.8F, 1.3F);
        CompensatedWorldImpl world = host.player.compensatedWorld;
        // Until its add is echoed the boat is only pending, so the player box lowered by 0.5 meets
        // nothing.
        assertTrue(world.noCollision(player.offset(0, -0.5F, 0)));

        // After the echo the boat is live and its bounding box blocks. Falling 1, the player box
        // lands exactly on the boat's maxY.
        host.answerLatency();
        Box boat = world.getEntity(10).getCurrent().getBoundingBox();
        assertFalse(world.noCollision(player.offset(0, -0.5F, 0)));
        assertEquals(boat.maxY, Collider.collideBox(host.player, player, new Vec3(0, -1.0F, 0), 0.0F, false).finalBox().minY, 1.0E-5F);
    }
}
