/*
 * Checks the on-foot movement prediction by feeding an ExampleHost client inputs whose claims come
 * from Walker, a small copy of the client's walking rule, and then reading which inputs the host
 * accepted and which it corrected. Each test builds a host, sends server packets (chunks, entity
 * data, motion, links) and follows them with answerLatency before the inputs that depend on them.
 * Walker carries its position and velocity from tick to tick, so its calls must come in tick
 * order: each claim is the result of its own tick. The assertions read corrections,
 * acceptedInputCount and the player's fields.
 */
package ac.boar.anticheat.prediction;

import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.prediction.engine.data.VectorType;
import ac.boar.anticheat.util.math.Vec3;
import ac.boar.example.ExampleChunk;
import ac.boar.example.ExampleHost;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;
import org.cloudburstmc.protocol.bedrock.data.SubChunkData;
import org.cloudburstmc.protocol.bedrock.data.SubChunkRequestResult;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityLinkData;
import org.cloudburstmc.protocol.bedrock.packet.AddEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelChunkPacket;
import org.cloudburstmc.protocol.bedrock.packet.MoveEntityAbsolutePacket;
import org.cloudburstmc.protocol.bedrock.packet.MovePlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerAuthInputPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityLinkPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityMotionPacket;
import org.cloudburstmc.protocol.bedrock.packet.SubChunkPacket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ac.boar.anticheat.world.TestChunks.ICE;
import static ac.boar.anticheat.world.TestChunks.STONE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The player on foot, on a stone floor whose top is y 64 (ice from z 4 on), in chunk 0/0.
 */
class FootPredictionTest {
    /**
     * Top of the floor: Walker starts and lands here, and each claim adds 1.62 to it for the eyes.
     */
    private static final float FLOOR = 64.0F;
    /**
     * Runtime and unique id of the boat; link pairs it with the player's id 1.
     */
    private static final long BOAT = 10;

    @TempDir
    Path data;

    /**
     * The client's walking rule on that floor at yaw 0, for inputs of -1, 0 or 1 on one axis.
     */
    private static final class Walker {
        /**
         * Only z starts at 0.5, the spawn block's centre; x and y come from the constructor and
         * every velocity starts at 0. floor is the height moveY clamps to, and the boat test
         * raises it to the boat's top.
         */
        float x, y, z = 0.5F, vx, vy, vz, floor = FLOOR;
        /**
         * collided is set when the floor cut this tick's move. onGround is set only when that move
         * was downward, so the first tick from rest leaves both false because vy is still 0.
         */
        boolean onGround, collided;

        Walker(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Standing from rest: tick 1 has y + 0 not below 64, so moveY = vy = 0 and vy becomes (0 -
         * 0.08) * 0.98 = -0.0784. On tick 2, 64 - 0.0784 is below the floor, so moveY = 0, both
         * flags are set and vy again ends at -0.0784, the vertical velocity of every later
         * standing claim.
         */
        void tick(float strafe, float forward, boolean jump) {
            if (this.onGround && jump) this.vy = 0.42F;
            // Friction uses the previous tick's onGround: 1.0 in the air, 0.98 on ice from z 4,
            // 0.6 on stone. On stone the speed is 0.1 * 0.216 / 0.216 = 0.1; on ice it is 0.1 *
            // 0.216 / 0.941192, about 0.023.
            float friction = !this.onGround ? 1.0F : this.z >= 4.0F ? 0.98F : 0.6F;
            float speed = this.onGround ? 0.1F * (0.21600002F / (friction * friction * friction)) : 0.02F;
            this.vx += strafe * speed;
            this.vz += forward * speed;
            // Only the vertical move is clamped; the rule has no walls, so x and z always move by
            // the full velocity.
            float moveY = this.y + this.vy < this.floor ? this.floor - this.y : this.vy;
            this.x += this.vx;
            this.y += moveY;
            this.z += this.vz;
            // Both flags compare moveY with vy before the next line zeroes vy; if that line came
            // first, no collision would be seen.
            this.collided = moveY != this.vy;
            this.onGround = this.collided && this.vy < 0.0F;
            if (moveY != this.vy) this.vy = 0.0F;
            // Drag and gravity come after the move, so the claimed velocity is the one the next
            // tick starts from.
            this.vx *= friction * 0.91F;
            this.vy = (this.vy - 0.08F) * 0.98F;
            this.vz *= friction * 0.91F;
        }

        /**
         * The input that claims the rule's current result, shifted by dx.
         */
        PlayerAuthInputPacket claim(ExampleHost host, float dx) {
            // The eyes are 1.62 above the feet. dx shifts only the claimed x, so a shifted claim
            // differs from the rule in position alone.
            return host.input(Vector3f.from(this.x + dx, this.y + 1.62F, this.z), Vector3f.from(this.vx, this.vy, this.vz));
        }

        void send(ExampleHost host, float strafe, float forward, boolean jump, float dx) {
            this.tick(strafe, forward, jump);
            PlayerAuthInputPacket input = this.claim(host, dx);
            input.setMotion(Vector2f.from(strafe, forward));
            if (jump) input.getInputData().add(PlayerAuthInputData.JUMPING);
            // Set on landing and also on each resting tick, since every standing tick is cut by
            // the floor.
            if (this.collided) input.getInputData().add(PlayerAuthInputData.VERTICAL_COLLISION);
            host.client(input);
        }

        void stand(ExampleHost host, int ticks) {
            for (int i = 0; i < ticks; i++) this.send(host, 0, 0, false, 0);
        }
    }

    /**
     * Spawns at (x, y, 0.5) and acknowledges before any chunk exists. Row 63 is stone, with ice at
     * z 4 to 15 across the whole chunk width.
     */
    private ExampleHost host(float x, float y, ExampleChunk chunk) throws Exception {
        ExampleHost host = new ExampleHost(this.data, "Steve");
        host.startGame(x, y, 0.5F);
        host.answerLatency();
        chunk.fill(63, 63, STONE);
        for (int bx = 0; bx < 16; bx++) {
            for (int bz = 4; bz < 16; bz++) chunk.set(bx, 63, bz, ICE);
        }
        chunk.load(host, 0, 0);
        return host;
    }

    /**
     * 3 standing, 20 forward, 1 jump, 11 strafe and 10 standing inputs make the 45 counted. The
     * forward walk passes z 4, so the ice branch of the friction is used.
     */
    @Test
    void walkingAndJumpingWithMatchingClaimsIsNeverFlagged() throws Exception {
        ExampleHost host = this.host(0.5F, FLOOR, new ExampleChunk());
        Walker walker = new Walker(0.5F, FLOOR);
        walker.stand(host, 3);
        for (int i = 0; i < 20; i++) walker.send(host, 0, 1, false, 0);
        walker.send(host, 0, 1, true, 0);
        for (int i = 0; i < 11; i++) walker.send(host, 1, 0, false, 0);
        walker.stand(host, 10);

        assertTrue(walker.z > 4.0F && walker.onGround, "the walk crossed onto the ice and landed");
        assertEquals(List.of(), host.corrections());
        assertEquals(45, host.player.acceptedInputCount);
        assertTrue(host.player.onGround);
    }

    /**
     * Standing keeps the position at (0.5, 64, 0.5). The fourth input claims x 1.5, is not
     * counted, and the teleport returns the player to the last accepted eyes.
     */
    @Test
    void claimOffByABlockIsFlaggedAndCorrected() throws Exception {
        ExampleHost host = this.host(0.5F, FLOOR, new ExampleChunk());
        Walker walker = new Walker(0.5F, FLOOR);
        walker.stand(host, 3);
        walker.send(host, 0, 0, false, 1.0F);

        assertEquals(3, host.player.acceptedInputCount);
        MovePlayerPacket correction = host.corrections().getFirst();
        assertEquals(MovePlayerPacket.Mode.TELEPORT, correction.getMode());
        assertEquals(Vector3f.from(0.5F, FLOOR + 1.62F, 0.5F), correction.getPosition());
    }

    /**
     * Runtime id 1 is the player. The same packet object is sent again with the flag turned off.
     */
    @Test
    void smallOffsetIsToleratedOnlyWhileGliding() throws Exception {
        ExampleHost host = this.host(0.5F, FLOOR, new ExampleChunk());
        Walker walker = new Walker(0.5F, FLOOR);
        walker.stand(host, 3);
        SetEntityDataPacket glide = new SetEntityDataPacket();
        glide.setRuntimeEntityId(1);
        glide.getMetadata().putFlags(new EnumMap<>(Map.of(EntityFlag.GLIDING, true)));
        host.server(glide);
        host.answerLatency();
        // Past the 1.0E-4 limit, within the 0.0008 gliding margin.
        walker.send(host, 0, 0, false, 5.0E-4F);
        assertEquals(List.of(), host.corrections());

        glide.getMetadata().putFlags(new EnumMap<>(Map.of(EntityFlag.GLIDING, false)));
        host.server(glide);
        host.answerLatency();
        walker.send(host, 0, 0, false, 5.0E-4F);
        assertEquals(1, host.corrections().size());
    }

    /**
     * With no chunk known the claims are taken as given. Once stone loads under the feet, the
     * resting -0.0784 must not carry the player below 64.
     */
    @Test
    void joiningBeforeTheChunkIsKnownIsTakenAsClaimedAndDoesNotSink() throws Exception {
        ExampleHost host = new ExampleHost(this.data, "Steve");
        host.startGame(0.5F, FLOOR, 0.5F);
        Walker walker = new Walker(0.5F, FLOOR);
        walker.stand(host, 3);
        assertTrue(host.player.insideUnloadedChunk);
        new ExampleChunk().fill(63, 63, STONE).load(host, 0, 0);
        walker.stand(host, 3);

        assertEquals(List.of(), host.corrections());
        assertEquals(6, host.player.acceptedInputCount);
        assertEquals(FLOOR, host.player.position.y);
    }

    /**
     * Walking starts at x 4.5 with no chunk, so onGround comes from the client's
     * VERTICAL_COLLISION flag. After the chunk arrives all 8 inputs count, and a claim shifted by
     * one block is corrected again.
     */
    @Test
    void walkingBeforeTheChunkIsKnownTakesTheClientsGroundState() throws Exception {
        ExampleHost host = new ExampleHost(this.data, "Steve");
        host.startGame(4.5F, FLOOR, 0.5F);
        Walker walker = new Walker(4.5F, FLOOR);
        for (int i = 0; i < 4; i++) walker.send(host, 0, 1, false, 0);
        assertTrue(host.player.onGround);
        new ExampleChunk().fill(63, 63, STONE).load(host, 0, 0);
        for (int i = 0; i < 4; i++) walker.send(host, 0, 1, false, 0);

        assertEquals(List.of(), host.corrections());
        assertEquals(8, host.player.acceptedInputCount);
        walker.send(host, 0, 1, false, 1.0F);
        assertEquals(1, host.corrections().size());
    }

    /**
     * A chunk that asks for sub-chunks is not treated as unloaded, yet its sections stay unknown.
     * The 3 standing inputs are accepted before the stone arrives, and the 4 walking inputs after
     * it, making 7.
     */
    @Test
    void requestedSectionsAreUnknownUntilTheirSubChunkArrives() throws Exception {
        ExampleHost host = new ExampleHost(this.data, "Steve");
        host.startGame(8.5F, FLOOR, 0.5F);
        LevelChunkPacket requested = new ExampleChunk().packet(0, 0);
        requested.setRequestSubChunks(true);
        host.server(requested);
        host.answerLatency();
        Walker walker = new Walker(8.5F, FLOOR);
        walker.stand(host, 3);
        assertFalse(host.player.insideUnloadedChunk);

        int[] stone = new int[4096];
        Arrays.fill(stone, STONE);
        SubChunkData section = new SubChunkData();
        section.setPosition(Vector3i.from(0, 0, 0));
        section.setResult(SubChunkRequestResult.SUCCESS);
        section.setData(ExampleChunk.subChunk(9, 3, 0, stone));
        // The section the feet stand in is air.
        SubChunkData above = new SubChunkData();
        above.setPosition(Vector3i.from(0, 1, 0));
        above.setResult(SubChunkRequestResult.SUCCESS_ALL_AIR);
        SubChunkPacket sub = new SubChunkPacket();
        sub.setCenterPosition(Vector3i.from(0, 3, 0));
        sub.getSubChunks().addAll(List.of(section, above));
        host.server(sub);
        host.answerLatency();
        for (int i = 0; i < 4; i++) walker.send(host, 0, 1, false, 0);

        assertEquals(List.of(), host.corrections());
        assertEquals(7, host.player.acceptedInputCount);
        walker.send(host, 0, 1, false, 1.0F);
        assertEquals(1, host.corrections().size());
    }

    /**
     * The motion targets the player's runtime id 1, and answerLatency makes the next input the one
     * that must carry it.
     */
    private static void knockback(ExampleHost host) {
        SetEntityMotionPacket knockback = new SetEntityMotionPacket();
        knockback.setRuntimeEntityId(1);
        knockback.setMotion(Vector3f.from(0.4F, 0.3F, 0.0F));
        host.server(knockback);
        host.answerLatency();
    }

    @Test
    void ignoringAcknowledgedKnockbackIsFlagged() throws Exception {
        ExampleHost host = this.host(0.5F, FLOOR, new ExampleChunk());
        Walker walker = new Walker(0.5F, FLOOR);
        walker.stand(host, 3);
        knockback(host);
        // Walker never saw the knockback, so this claim is one of rest.
        walker.send(host, 0, 0, false, 0);

        // Corrected to where the knockback carries the player: 0.4 along x, 0.3 up.
        Vector3f corrected = host.corrections().getFirst().getPosition();
        assertEquals(0.9F, corrected.getX(), 1.0E-5F);
        assertEquals(FLOOR + 0.3F + 1.62F, corrected.getY(), 1.0E-4F);
    }

    @Test
    void acknowledgedKnockbackIsTheVelocityPossibilityOfTheNextInputOnly() throws Exception {
        ExampleHost host = this.host(0.5F, FLOOR, new ExampleChunk());
        Walker walker = new Walker(0.5F, FLOOR);
        walker.stand(host, 3);
        knockback(host);

        // The client replaced its velocity with the knockback.
        walker.vx = 0.4F;
        walker.vy = 0.3F;
        // The claim carries the knockback through Walker's own tick: x moves 0.4, and vy is cut by
        // the floor only if it points down.
        walker.send(host, 0, 0, false, 0);
        assertEquals(VectorType.VELOCITY, host.player.bestPossibility.getType());
        walker.send(host, 0, 0, false, 0);
        assertEquals(VectorType.NORMAL, host.player.bestPossibility.getType());
        assertEquals(List.of(), host.corrections());

        // The knockback is spent: a client that takes it again is flagged.
        walker.vx = 0.4F;
        walker.vy = 0.3F;
        walker.send(host, 0, 0, false, 0);
        assertEquals(1, host.corrections().size());
    }

    /**
     * At x 1.8 the player overlaps the block at x 2 on row 64, while the column at x 0 has no
     * block on that row.
     */
    @Test
    void smallPushOutOfABlockIsAcceptedForTheNextInput() throws Exception {
        // The player stands half inside the stone block at 2/64/0; the column at x 0 is free.
        ExampleHost host = this.host(1.8F, FLOOR, new ExampleChunk().set(2, 64, 0, STONE));
        Walker walker = new Walker(1.8F, FLOOR);
        walker.stand(host, 3);
        // The tick moves x by 0, and drag leaves vx at 0; the -0.05 is then only in the claimed
        // velocity, so the claimed x is still 1.8.
        walker.tick(0, 0, false);
        walker.vx -= 0.05F;
        host.client(walker.claim(host, 0));
        // The first standing tick moves x to 1.75 and drags vx to -0.05 * 0.546 = -0.0273; the
        // second reaches about 1.7227. x ends below 1.75 only if both inputs are accepted with the
        // push.
        walker.stand(host, 2);

        assertEquals(List.of(), host.corrections());
        assertTrue(host.player.position.x < 1.75F);
    }

    /**
     * Each case changes one thing from the accepted claim: size, vertical part, direction or
     * starting position.
     */
    @Test
    void pushIsTakenOnlyWhenSmallLevelFromInsideABlockAndTowardsFreeSpace() throws Exception {
        BoarPlayer player = this.host(0.5F, FLOOR, new ExampleChunk().set(2, 64, 0, STONE)).player;
        Vec3 inside = new Vec3(1.8F, FLOOR, 0.5F);
        assertTrue(pushTaken(player, inside, new Vec3(-0.05F, -0.0784F, 0)));
        // About 0.105 per tick at most.
        assertFalse(pushTaken(player, inside, new Vec3(-0.11F, -0.0784F, 0)));
        assertFalse(pushTaken(player, inside, new Vec3(-0.05F, -0.0774F, 0)));
        // Towards the block's own column.
        assertFalse(pushTaken(player, inside, new Vec3(0.05F, -0.0784F, 0)));
        assertFalse(pushTaken(player, new Vec3(0.5F, FLOOR, 0.5F), new Vec3(-0.05F, -0.0784F, 0)));
    }

    /**
     * Places the player directly, resting at -0.0784 vertically, with the claim as the tick end.
     * It reports whether the claim's x was adopted, and it requires velocity to be a different
     * object from the claim.
     */
    private static boolean pushTaken(BoarPlayer player, Vec3 position, Vec3 claimed) {
        player.setPos(position);
        player.velocity = new Vec3(0, -0.0784F, 0);
        player.unvalidatedTickEnd = claimed;
        new UncertainRunner(player).uncertainPushTowardsTheClosestSpace();
        assertNotSame(claimed, player.velocity);
        return player.velocity.x == claimed.x;
    }

    private static SetEntityLinkPacket link(EntityLinkData.Type type) {
        SetEntityLinkPacket link = new SetEntityLinkPacket();
        // Boat 10 is linked to the player's id 1; type chooses between riding and leaving.
        link.setEntityLink(new EntityLinkData(BOAT, 1, type, false, false, 0));
        return link;
    }

    private static MoveEntityAbsolutePacket boatAt(float y) {
        MoveEntityAbsolutePacket move = new MoveEntityAbsolutePacket();
        move.setRuntimeEntityId(BOAT);
        // Actor-space position, with the 0.375 offset already included in y.
        move.setPosition(Vector3f.from(5.0F, y, 0.5F));
        move.setRotation(Vector3f.ZERO);
        return move;
    }

    /**
     * The player drove a boat and stands on it once the ride ends. The server lifts the boat by
     * 0.2, so the boat the collision sees rises into the player's feet, while the client still
     * shows it where it was (a server move takes at least 100 ms to show).
     */
    @Test
    void standingOnARemoteBoatIsKeptByTheBoatTopRetry() throws Exception {
        ExampleHost host = this.host(5.0F, FLOOR, new ExampleChunk());
        AddEntityPacket add = new AddEntityPacket();
        add.setRuntimeEntityId(BOAT);
        add.setUniqueEntityId(BOAT);
        add.setIdentifier("minecraft:boat");
        // Actor space: the boat's position plus its 0.375 Y offset.
        add.setPosition(Vector3f.from(5.0F, 64.375F, 0.5F));
        add.setMotion(Vector3f.ZERO);
        add.setRotation(Vector2f.ZERO);
        host.server(add);
        host.server(link(EntityLinkData.Type.RIDER));
        host.answerLatency();
        // The player drives the boat without moving it, and the server echoes the boat once a
        // server tick, so the arrival clock gets the ten samples it needs.
        for (int i = 0; i < 10; i++) {
            // The first sample has no wait; the others are 50 ms apart, one server tick.
            if (i > 0) Thread.sleep(50);
            host.server(boatAt(64.375F));
            host.answerLatency();
            // A driving input claims the boat's position, not the eyes.
            PlayerAuthInputPacket drive = host.input(Vector3f.from(5.0F, FLOOR, 0.5F), Vector3f.ZERO);
            drive.getInputData().add(PlayerAuthInputData.IN_CLIENT_PREDICTED_IN_VEHICLE);
            drive.setPredictedVehicle(BOAT);
            drive.setVehicleRotation(Vector2f.ZERO);
            host.client(drive);
        }
        // The server ends the ride and puts the player on the boat's top (0.575 high); the entity
        // pass of the next input hands the boat back.
        host.server(link(EntityLinkData.Type.REMOVE));
        MovePlayerPacket dismount = new MovePlayerPacket();
        dismount.setRuntimeEntityId(1);
        dismount.setPosition(Vector3f.from(5.0F, FLOOR + 0.575F + 1.62F, 0.5F));
        dismount.setRotation(Vector3f.ZERO);
        dismount.setMode(MovePlayerPacket.Mode.TELEPORT);
        host.server(dismount);
        host.answerLatency();
        // Walker starts on the boat's top, and its floor is raised there so the rule lands on it.
        // 10 drives plus 2 standing inputs give the 12.
        Walker walker = new Walker(5.0F, FLOOR + 0.575F);
        walker.floor = walker.y;
        walker.stand(host, 2);
        assertEquals(12, host.player.acceptedInputCount);

        // The actor moves from 64.375 to 64.575, so the boat's top moves from 64.575 to 64.775.
        host.server(boatAt(64.575F));
        host.answerLatency();
        // Walker's floor stays at the old top, so this claim is the client still landing where the
        // boat was shown.
        walker.tick(0, 0, false);
        PlayerAuthInputPacket onTop = walker.claim(host, 0);
        onTop.getInputData().add(PlayerAuthInputData.VERTICAL_COLLISION);
        host.client(onTop);
        assertEquals(13, host.player.acceptedInputCount);
        assertTrue(host.player.getMovementTrace().lines().stream().anyMatch(line -> line.contains("boat top retry") && line.contains("kept=true")));

        // A replay that lands but ends with another velocity is dropped, and the prediction from
        // before the retry (through the risen boat) is what gets flagged.
        walker.tick(0, 0, false);
        // After the tick, only the velocity differs from the accepted replay.
        walker.vx = 0.01F;
        PlayerAuthInputPacket slid = walker.claim(host, 0);
        slid.getInputData().add(PlayerAuthInputData.VERTICAL_COLLISION);
        host.client(slid);
        assertEquals(13, host.player.acceptedInputCount);
        // floor - 0.0784 is one resting fall with nothing under the feet: the prediction through
        // the risen boat that was kept before the retry.
        assertEquals(walker.floor - 0.0784F, host.player.position.y, 1.0E-5F);
        assertFalse(host.player.verticalCollision);
    }
}
