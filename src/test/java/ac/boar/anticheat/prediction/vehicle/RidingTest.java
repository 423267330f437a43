package ac.boar.anticheat.prediction.vehicle;

import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.VehicleData;
import ac.boar.anticheat.player.data.VehicleType;
import ac.boar.anticheat.util.math.Vec3;
import ac.boar.anticheat.world.TestChunks;
import ac.boar.example.ExampleChunk;
import ac.boar.example.ExampleHost;
import ac.boar.mappings.block.Blocks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.AttributeData;
import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;
import org.cloudburstmc.protocol.bedrock.data.PredictionType;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityEventType;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityLinkData;
import org.cloudburstmc.protocol.bedrock.packet.AddEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.AddPlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.CorrectPlayerMovePredictionPacket;
import org.cloudburstmc.protocol.bedrock.packet.EntityEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.InteractPacket;
import org.cloudburstmc.protocol.bedrock.packet.MoveEntityAbsolutePacket;
import org.cloudburstmc.protocol.bedrock.packet.MovePlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerAuthInputPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityLinkPacket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ac.boar.anticheat.world.TestChunks.BUBBLES_UP;
import static ac.boar.anticheat.world.TestChunks.HONEY;
import static ac.boar.anticheat.world.TestChunks.LILY_PAD;
import static ac.boar.anticheat.world.TestChunks.STONE;
import static ac.boar.anticheat.world.TestChunks.WATER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rides from the start: the server spawns a mount and links the player to it, the client sends
 * its inputs. Claims that must match are the program's own predictions of a first run.
 */
class RidingTest {
    private static final long MOUNT = 10, MOUNT_ID = 110, PLAYER_ID = 1;

    @TempDir
    Path data;
    private int hosts;

    /**
     * A host past start game whose nine chunks around the origin are the given column.
     */
    private ExampleHost world(ExampleChunk chunk) throws Exception {
        ExampleHost host = TestChunks.host(this.data.resolve("host" + this.hosts++));
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                chunk.load(host, cx, cz);
            }
        }
        return host;
    }

    /**
     * The mount at the given entity position, facing yaw 0, sent with the player linked to it.
     */
    private static void ride(ExampleHost host, AddEntityPacket mount, EntityLinkData.Type type) {
        host.server(mount);
        link(host, PLAYER_ID, type);
        host.answerLatency();
    }

    private static AddEntityPacket mount(String identifier, float x, float y, float z) {
        AddEntityPacket add = new AddEntityPacket();
        add.setRuntimeEntityId(MOUNT);
        add.setUniqueEntityId(MOUNT_ID);
        add.setIdentifier(identifier);
        add.setPosition(Vector3f.from(x, y, z));
        add.setMotion(Vector3f.ZERO);
        add.setRotation(Vector2f.ZERO);
        return add;
    }

    private static AddEntityPacket boat(float x, float y, float z) {
        AddEntityPacket boat = mount("minecraft:boat", x, y + 0.375F, z);
        boat.getMetadata().putType(EntityDataTypes.IS_BUOYANT, true);
        boat.getMetadata().putType(EntityDataTypes.BUOYANCY_DATA, "{\"liquid_blocks\":[\"minecraft:water\"]}");
        return boat;
    }

    private static AddEntityPacket horse(float x, float y, float z) {
        AddEntityPacket horse = mount("minecraft:horse", x, y, z);
        horse.getAttributes().add(new AttributeData("minecraft:movement", 0, 1, 0.225F));
        horse.getAttributes().add(new AttributeData("minecraft:horse.jump_strength", 0, 2, 0.7F));
        EnumMap<EntityFlag, Boolean> flags = new EnumMap<>(EntityFlag.class);
        for (EntityFlag flag : List.of(EntityFlag.TAMED, EntityFlag.SADDLED, EntityFlag.WASD_CONTROLLED, EntityFlag.CAN_POWER_JUMP)) {
            flags.put(flag, true);
        }
        horse.getMetadata().putFlags(flags);
        return horse;
    }

    private static void link(ExampleHost host, long rider, EntityLinkData.Type type) {
        SetEntityLinkPacket link = new SetEntityLinkPacket();
        link.setEntityLink(new EntityLinkData(MOUNT_ID, rider, type, false, false, 0));
        host.server(link);
    }

    private static void drive(ExampleHost host, Vec3 claim, boolean jump) {
        drive(host, claim, jump, true);
    }

    /**
     * An input of a client that predicts its vehicle, pushing forward or not, and claims the
     * vehicle at claim.
     */
    private static void drive(ExampleHost host, Vec3 claim, boolean jump, boolean forward) {
        PlayerAuthInputPacket input = host.input(Vector3f.from(claim.x, claim.y, claim.z), Vector3f.ZERO);
        input.getInputData().add(PlayerAuthInputData.IN_CLIENT_PREDICTED_IN_VEHICLE);
        if (forward) input.getInputData().add(PlayerAuthInputData.UP);
        if (jump) input.getInputData().add(PlayerAuthInputData.JUMPING);
        input.setMotion(Vector2f.from(0, forward ? 1 : 0));
        input.setPredictedVehicle(MOUNT_ID);
        input.setVehicleRotation(Vector2f.ZERO);
        host.client(input);
        host.answerLatency();
    }

    /**
     * Paddles forward for the given inputs. Without claims each input claims where the last one
     * was predicted; returns the predicted positions.
     */
    private static List<Vec3> paddle(ExampleHost host, int inputs, List<Vec3> claims) {
        List<Vec3> predicted = new ArrayList<>();
        for (int i = 0; i < inputs; i++) {
            drive(host, claims != null ? claims.get(i) : host.player.position.clone(), false);
            predicted.add(host.player.position.clone());
        }
        return predicted;
    }

    private ExampleHost boatRide(ExampleChunk chunk, float y) throws Exception {
        ExampleHost host = this.world(chunk);
        ride(host, boat(2, y, 2.5F), EntityLinkData.Type.RIDER);
        return host;
    }

    private static ExampleChunk water() {
        return new ExampleChunk().fill(40, 59, STONE).fill(60, 62, WATER);
    }

    @Test
    void boatPaddledOnWaterIsPredictedTickByTickAndAClaimABlockAwayIsCorrected() throws Exception {
        ExampleHost first = this.boatRide(water(), 62);
        assertEquals(VehicleType.BOAT, first.player.vehicleData.type);
        assertTrue(first.player.vehicleData.driver);
        List<Vec3> predicted = paddle(first, 20, null);

        // First stroke: both paddles at 3 - 0.1, each 0.01375 per unit, in water friction 0.9,
        // along +x at yaw 0.
        assertEquals(2 + 2 * 2.9F * 0.01375F * 0.9F, predicted.getFirst().x, 1e-6);
        assertEquals(2.5F, predicted.getFirst().z, 1e-6);
        for (int i = 1; i < predicted.size(); i++) {
            assertTrue(predicted.get(i).x > predicted.get(i - 1).x);
            // Afloat: the water's top is y 63.
            assertTrue(predicted.get(i).y > 61.0F && predicted.get(i).y < 62.5F);
        }
        assertTrue(predicted.getLast().x > 7.5F);

        ExampleHost client = this.boatRide(water(), 62);
        List<Vec3> claims = new ArrayList<>(predicted);
        claims.set(10, predicted.get(10).add(new Vec3(1, 0, 0)));
        paddle(client, 20, claims);
        // The boat is put back at its predicted pose in the claims' frame, with no eye height,
        // and the claims that follow from there are accepted.
        assertTrue(client.corrections().isEmpty());
        List<CorrectPlayerMovePredictionPacket> corrections = client.toClient.stream()
                .filter(CorrectPlayerMovePredictionPacket.class::isInstance).map(CorrectPlayerMovePredictionPacket.class::cast).toList();
        assertEquals(1, corrections.size());
        assertEquals(PredictionType.VEHICLE, corrections.getFirst().getPredictionType());
        Vec3 pose = predicted.get(10);
        assertEquals(Vector3f.from(pose.x, pose.y, pose.z), corrections.getFirst().getPosition());
        assertEquals(client.player.tick - 9, corrections.getFirst().getTick());
        assertEquals(client.player.tick - 1, client.player.acceptedInputCount);
        assertEquals(predicted.getLast().toString(), client.player.position.toString());
    }

    /**
     * The server moves the boat's actor to (x, actorY, 2.5), and the client echoes it.
     */
    private static void moveBoat(ExampleHost host, float x, float actorY, boolean teleport) {
        MoveEntityAbsolutePacket move = new MoveEntityAbsolutePacket();
        move.setRuntimeEntityId(MOUNT);
        move.setPosition(Vector3f.from(x, actorY, 2.5F));
        move.setRotation(Vector3f.ZERO);
        move.setTeleported(teleport);
        host.server(move);
        host.answerLatency();
    }

    @Test
    void driverFollowsAServerTeleportOfItsBoat() throws Exception {
        // At rest on a stone floor the boat stays where it is put.
        ExampleHost host = this.boatRide(new ExampleChunk().fill(40, 63, STONE), 64);
        drive(host, new Vec3(2, 64, 2.5F), false, false);
        moveBoat(host, 8, 64.375F, true);
        drive(host, new Vec3(8, 64, 2.5F), false, false);
        assertEquals(new Vec3(8, 64, 2.5F).toString(), host.player.position.toString());
        assertEquals(2, host.player.acceptedInputCount);
    }

    @Test
    void teleportAcceptedWhileRidingIsWhereThePlayerStandsOnceTheRideEnds() throws Exception {
        ExampleHost host = this.boatRide(new ExampleChunk().fill(40, 63, STONE), 64);
        MovePlayerPacket teleport = new MovePlayerPacket();
        teleport.setRuntimeEntityId(PLAYER_ID);
        teleport.setPosition(Vector3f.from(8.5F, 65.62F, 8.5F));
        teleport.setMode(MovePlayerPacket.Mode.TELEPORT);
        host.server(teleport);
        host.answerLatency();
        // One riding input comes between the teleport's echo and the link removal's.
        drive(host, new Vec3(2, 64, 2.5F), false, false);
        link(host, PLAYER_ID, EntityLinkData.Type.REMOVE);
        host.answerLatency();
        host.client(host.input(Vector3f.from(8.5F, 65.62F, 8.5F), Vector3f.ZERO));
        assertNull(host.player.vehicleData);
        assertEquals(new Vec3(8.5F, 64, 8.5F).toString(), host.player.position.toString());
        assertEquals(2, host.player.acceptedInputCount);
    }

    @Test
    void boatTakenOverAfterABurstOfMovesStartsBetweenThem() throws Exception {
        ExampleHost host = this.world(new ExampleChunk().fill(40, 63, STONE));
        host.server(boat(2, 64, 2.5F));
        host.answerLatency();
        // The move's echo comes a few milliseconds after the spawn's, far less than the display
        // delay; one input on foot ticks the boat's history before the player takes it over.
        Thread.sleep(3);
        moveBoat(host, 5, 64.375F, false);
        sit(host, 0.5F, 101.62F, 0.5F);
        link(host, PLAYER_ID, EntityLinkData.Type.RIDER);
        host.answerLatency();
        drive(host, new Vec3(2, 64, 2.5F), false, false);
        assertTrue(host.player.position.x >= 2 && host.player.position.x <= 5, "x " + host.player.position.x);
    }

    @Test
    void boatIsLiftedByABubbleColumnSlowedByHoneyAndBreaksALilyPad() throws Exception {
        ExampleChunk column = water();
        for (int x = 5; x <= 7; x++) {
            for (int z = 1; z <= 3; z++) {
                column.set(x, 60, z, BUBBLES_UP).set(x, 61, z, BUBBLES_UP);
            }
        }
        float still = paddle(this.boatRide(water(), 62), 20, null).getLast().y;
        assertTrue(paddle(this.boatRide(column, 62), 20, null).getLast().y > still + 2);

        // On land, honey blocks around the boat slow it against plain stone.
        ExampleChunk honey = new ExampleChunk().fill(40, 63, STONE);
        for (int x = 4; x <= 12; x++) {
            for (int z = 0; z <= 5; z++) {
                honey.set(x, 63, z, HONEY);
            }
        }
        float stone = paddle(this.boatRide(new ExampleChunk().fill(40, 63, STONE), 64), 20, null).getLast().x;
        assertTrue(paddle(this.boatRide(honey, 64), 20, null).getLast().x < stone - 0.15F);

        // A pad on the water's top, within half a block of the boat.
        ExampleHost lily = this.boatRide(water().set(3, 63, 2, LILY_PAD), 62);
        BoarPlayer player = lily.player;
        assertTrue(player.compensatedWorld.getBlockState(3, 63, 2, 0).is(Blocks.LILY_PAD));
        List<Vec3> slowed = paddle(lily, 2, null);
        assertTrue(player.compensatedWorld.getBlockState(3, 63, 2, 0).isAir());
        List<Vec3> open = paddle(this.boatRide(water(), 62), 2, null);
        assertTrue(slowed.getLast().x - slowed.getFirst().x < open.getLast().x - open.getFirst().x);
    }

    /**
     * Walks forward for 40 inputs, holding jump on inputs 3-5 (the charge is unknown right after
     * mounting, so this first release only makes it known after its cooldown) and 20-25. Without
     * claims each input claims half a block ahead of the last prediction, and a block higher
     * around the jump.
     */
    private static List<Vec3> gallop(ExampleHost host, List<Vec3> claims) {
        List<Vec3> predicted = new ArrayList<>();
        Vec3 claim = new Vec3(2.5F, 64, 2.5F);
        for (int i = 0; i < 40; i++) {
            drive(host, claims != null ? claims.get(i) : claim, i >= 3 && i < 6 || i >= 20 && i < 26);
            Vec3 position = host.player.position.clone();
            predicted.add(position);
            claim = position.add(new Vec3(0, i >= 24 && i < 30 ? 1 : 0, 0.5F));
        }
        return predicted;
    }

    @Test
    void tamedSaddledHorseWalksChargesJumpsLandsAndIsLeft() throws Exception {
        ExampleChunk floor = new ExampleChunk().fill(40, 63, STONE);
        ExampleHost first = this.world(floor);
        ride(first, horse(2.5F, 64, 2.5F), EntityLinkData.Type.RIDER);
        assertEquals(VehicleType.HORSE, first.player.vehicleData.type);
        List<Vec3> predicted = gallop(first, null);

        // Walking along +z at yaw 0, on the floor, until the release on input 26.
        assertEquals(64, predicted.get(25).y);
        assertTrue(predicted.get(25).z > 13);
        // Five charged inputs fill the bar to 0.5: a launch of strength 0.7 times 0.4 + 0.4 * 50 / 90.
        assertEquals(0.7F * (0.4F + 0.4F * 50 / 90.0F), predicted.get(26).y - predicted.get(25).y, 1e-5);
        float peak = (float) predicted.stream().mapToDouble(position -> position.y).max().orElseThrow();
        assertTrue(peak > 65.3F);
        for (Vec3 position : predicted.subList(37, 40)) {
            assertEquals(64, position.y);
        }

        ExampleHost client = this.world(floor);
        ride(client, horse(2.5F, 64, 2.5F), EntityLinkData.Type.RIDER);
        gallop(client, predicted);
        assertTrue(client.corrections().isEmpty());
        assertTrue(client.player.vehicleData.onGround);

        // The client leaves: the jump charge is a known zero until the server ends the ride.
        InteractPacket leave = new InteractPacket();
        leave.setAction(InteractPacket.Action.LEAVE_VEHICLE);
        client.client(leave);
        assertTrue(client.player.vehicleData.pendingLeave);
        assertTrue(client.player.horseJumpInput.known());
        link(client, PLAYER_ID, EntityLinkData.Type.REMOVE);
        assertNotNull(client.player.vehicleData);
        client.answerLatency();
        assertNull(client.player.vehicleData);
    }

    /**
     * An input of a passenger: it claims its eyes and predicts nothing.
     */
    private static void sit(ExampleHost host, float x, float eyeY, float z) {
        host.client(host.input(Vector3f.from(x, eyeY, z), Vector3f.ZERO));
        host.answerLatency();
    }

    /**
     * The mob in the boat's second seat steers, and the player is put ahead of it as a passenger.
     */
    private ExampleHost mobSteers() throws Exception {
        ExampleHost host = this.world(water());
        AddEntityPacket boat = boat(2, 62, 2.5F);
        boat.getMetadata().putType(EntityDataTypes.CONTROLLING_RIDER_SEAT_INDEX, (byte) 1);
        host.server(boat);
        link(host, 50, EntityLinkData.Type.RIDER);
        link(host, PLAYER_ID, EntityLinkData.Type.PASSENGER);
        return host;
    }

    @Test
    void passengerFollowsItsDriversBoat() throws Exception {
        ExampleHost host = this.mobSteers();
        SetEntityDataPacket seat = new SetEntityDataPacket();
        seat.setRuntimeEntityId(1);
        seat.getMetadata().putType(EntityDataTypes.SEAT_OFFSET, Vector3f.from(0, 0.9F, -0.2F));
        host.server(seat);
        host.answerLatency();
        BoarPlayer player = host.player;
        assertFalse(player.vehicleData.driver);

        // The seat is 0.9 above the boat's actor position (0.375 above the boat) and 0.2 behind
        // it at yaw 0.
        float eyeY = 62 + 0.375F + 0.9F;
        sit(host, 2, eyeY, 2.3F);
        moveBoat(host, 5, 62.375F, false);
        // The driver's move is shown over three inputs. On the first the client may still show
        // the boat where it was: its follower history holds that pose.
        sit(host, 2, eyeY, 2.3F);
        assertEquals(2, player.position.x);
        for (float x = 4; x <= 5; x++) {
            sit(host, x, eyeY, 2.3F);
            assertEquals(x, player.position.x, 1e-5);
        }
        assertTrue(host.corrections().isEmpty());

        sit(host, 6, eyeY, 2.3F);
        assertEquals(1, host.corrections().size());
        assertEquals(5, host.corrections().getFirst().getPosition().getX(), 1e-5);
    }

    /**
     * The server removes the steering mob and hands the passenger the controlling seat.
     */
    private ExampleHost driverLeaves() throws Exception {
        ExampleHost host = this.mobSteers();
        host.answerLatency();
        assertFalse(host.player.vehicleData.driver);
        link(host, 50, EntityLinkData.Type.REMOVE);
        SetEntityDataPacket seat = new SetEntityDataPacket();
        seat.setRuntimeEntityId(MOUNT);
        seat.getMetadata().putType(EntityDataTypes.CONTROLLING_RIDER_SEAT_INDEX, (byte) 0);
        host.server(seat);
        link(host, PLAYER_ID, EntityLinkData.Type.RIDER);
        host.answerLatency();
        return host;
    }

    @Test
    void passengerLeftAloneInTheBoatTakesOneDriverSwitchTickThenDrivesIt() throws Exception {
        // The switch input claims the eyes at the seat, the boat's actor position (no seat
        // offset); the boat stays, and paddling starts from rest as a ride that starts there.
        ExampleHost host = this.driverLeaves();
        sit(host, 2, 62.375F, 2.5F);
        List<Vec3> fresh = paddle(this.boatRide(water(), 62), 3, null);
        assertEquals(fresh.toString(), paddle(host, 3, fresh).toString());
        assertTrue(host.corrections().isEmpty());

        ExampleHost off = this.driverLeaves();
        sit(off, 3, 62.375F, 2.5F);
        assertEquals(List.of(Vector3f.from(2, 62.375F, 2.5F)), off.corrections().stream().map(MovePlayerPacket::getPosition).toList());
    }

    @Test
    void secondRiderBehindAnotherPlayerStaysAPassengerAndFollowsTheBoat() throws Exception {
        ExampleHost host = this.world(water());
        AddPlayerPacket driver = new AddPlayerPacket();
        driver.setUniqueEntityId(50);
        host.server(driver);
        host.server(boat(2, 62, 2.5F));
        link(host, 50, EntityLinkData.Type.RIDER);
        link(host, PLAYER_ID, EntityLinkData.Type.PASSENGER);
        host.answerLatency();
        assertFalse(host.player.vehicleData.driver);

        // With no seat offset the eyes are at the boat's actor position, 0.375 above it.
        sit(host, 2, 62.375F, 2.5F);
        moveBoat(host, 3, 62.375F, false);
        // The driver's move is shown in thirds; the first input may still show the boat where it was.
        for (float x : new float[]{2, 2 + 2 / 3F, 3}) {
            sit(host, x, 62.375F, 2.5F);
            assertEquals(x, host.player.position.x, 1e-5);
        }
        assertTrue(host.corrections().isEmpty());
    }

    @Test
    void staticSeatHoldsThePlayerThenLetsItLeaveToAnExit() throws Exception {
        Files.writeString(Files.createDirectories(this.data.resolve("host0")).resolve("config.json"),
                "{\"debugMode\":false,\"staticSeatIdentifiers\":[\"minecraft:armor_stand\"]}");
        // A block at y 79 makes the client know the air above the floor.
        ExampleHost host = this.world(new ExampleChunk().fill(40, 63, STONE).set(15, 79, 15, STONE));
        SetEntityDataPacket seat = new SetEntityDataPacket();
        seat.setRuntimeEntityId(1);
        seat.getMetadata().putType(EntityDataTypes.SEAT_OFFSET, Vector3f.from(0, 0.6F, 0));
        host.server(seat);
        ride(host, mount("minecraft:armor_stand", 2.5F, 64, 2.5F), EntityLinkData.Type.RIDER);
        BoarPlayer player = host.player;
        assertNotNull(player.staticSeat);

        sit(host, 2.5F, 64.6F, 2.5F);
        sit(host, 2.5F, 64.6F, 2.5F);
        assertEquals(new Vec3(2.5F, 64.6F - 1.62F, 2.5F).toString(), player.position.toString());
        assertTrue(host.corrections().isEmpty());
        // Elsewhere without asking to leave: put back on the seat.
        sit(host, 2.5F, 64.6F, 4.5F);
        assertEquals(1, host.corrections().size());
        assertEquals(64.6F, host.corrections().getFirst().getPosition().getY(), 1e-5);
        // The next input stands on the acknowledged correction.
        sit(host, 2.5F, 64.6F, 2.5F);

        // Jumping off to the first clear exit, the block toward -z, 0.001 above its floor; the
        // walk from there starts on this input.
        PlayerAuthInputPacket leave = host.input(Vector3f.from(2.5F, 64.001F + 1.62F, 1.5F), Vector3f.ZERO);
        leave.getInputData().add(PlayerAuthInputData.JUMPING);
        host.client(leave);
        host.answerLatency();
        assertNull(player.staticSeat);
        assertEquals(2.5F, player.position.x);
        assertEquals(64.001F, player.position.y, 1e-4);
        assertEquals(1.5F, player.position.z);
        assertEquals(1, host.corrections().size());
    }

    private static void die(ExampleHost host) {
        EntityEventPacket death = new EntityEventPacket();
        death.setRuntimeEntityId(MOUNT);
        death.setType(EntityEventType.DEATH);
        host.server(death);
        host.answerLatency();
    }

    @Test
    void horseDeathEndsTheRideOnceTheClientPredictedItAndAFollowerDeathOpensAnExitWindow() throws Exception {
        ExampleChunk floor = new ExampleChunk().fill(40, 63, STONE);
        // Killed before the client predicted it: the ride stays until the server ends it.
        ExampleHost early = this.world(floor);
        ride(early, horse(2.5F, 64, 2.5F), EntityLinkData.Type.RIDER);
        die(early);
        assertTrue(early.player.vehicleData.horseDeathDecided);
        assertFalse(early.player.vehicleData.horseDeathAuthorized);

        ExampleHost host = this.world(floor);
        ride(host, horse(2.5F, 64, 2.5F), EntityLinkData.Type.RIDER);
        drive(host, new Vec3(2.5F, 64, 2.5F), false);
        die(host);
        assertNull(host.player.vehicleData);

        ExampleHost pig = this.world(floor);
        ride(pig, mount("minecraft:pig", 2.5F, 64, 2.5F), EntityLinkData.Type.RIDER);
        sit(pig, 2.5F, 64, 2.5F);
        die(pig);
        VehicleData ride = pig.player.vehicleData;
        assertTrue(ride.followerDeathAuthorized);
        for (int i = 0; i < VehicleData.FOLLOWER_DEATH_EXIT_INPUTS; i++) {
            sit(pig, 2.5F, 64, 2.5F);
            assertTrue(ride.followerDeathAuthorized);
        }
        sit(pig, 2.5F, 64, 2.5F);
        assertFalse(ride.followerDeathAuthorized);
        assertTrue(ride.followerDeathDecided);
    }

    @Test
    void playerKilledOnACamelIsDeadFromTheClientsAcknowledgmentUntilItsRespawn() throws Exception {
        ExampleHost host = this.world(new ExampleChunk().fill(40, 63, STONE));
        ride(host, mount("minecraft:camel", 2.5F, 64, 2.5F), EntityLinkData.Type.RIDER);
        sit(host, 2.5F, 64, 2.5F);
        EntityEventPacket death = new EntityEventPacket();
        death.setRuntimeEntityId(PLAYER_ID);
        death.setType(EntityEventType.DEATH);
        host.server(death);
        assertFalse(host.player.dead);
        host.answerLatency();
        assertTrue(host.player.dead);

        // The camel dies under the dead player: its resting pose is no exit.
        die(host);
        assertTrue(host.player.getMovementTrace().lines().stream().anyMatch(line -> line.endsWith("camel frozen exit pose=no reason=player-state")));
        MovePlayerPacket respawn = new MovePlayerPacket();
        respawn.setRuntimeEntityId(PLAYER_ID);
        respawn.setPosition(Vector3f.from(0.5F, 65.62F, 0.5F));
        respawn.setMode(MovePlayerPacket.Mode.RESPAWN);
        host.server(respawn);
        assertTrue(host.player.dead);
        host.answerLatency();
        assertFalse(host.player.dead);
    }
}
