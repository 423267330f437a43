/*
 * Checks how server entity packets reach the compensated world. Each packet sent to the client
 * through ExampleHost is held as pending and applied only when answerLatency echoes the latency
 * stack behind it. So a test sends, checks that nothing visible has changed, echoes, then reads
 * the EntityCache. Entities are added with runtime id r and unique id r + 100; links and removals
 * refer to the unique id, and the player is unique id 1. Moves are then stepped either by client
 * inputs (input) or by running EntityTickPass directly (pass), and both advance player.tick.
 */
package ac.boar.anticheat.packets;

import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.compensated.cache.entity.state.CachedEntityState;
import ac.boar.anticheat.compensated.world.EntityTickPass;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.HorseGround;
import ac.boar.anticheat.player.data.VehicleData;
import ac.boar.anticheat.player.data.VehicleType;
import ac.boar.anticheat.prediction.vehicle.FollowerHistory;
import ac.boar.anticheat.util.math.Vec3;
import ac.boar.example.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.AttributeData;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataMap;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityLinkData;
import org.cloudburstmc.protocol.bedrock.packet.AddEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.MobEffectPacket;
import org.cloudburstmc.protocol.bedrock.packet.MoveEntityAbsolutePacket;
import org.cloudburstmc.protocol.bedrock.packet.MoveEntityDeltaPacket;
import org.cloudburstmc.protocol.bedrock.packet.RemoveEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityLinkPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityMotionPacket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntityTrackingTest {
    /**
     * Runtime ids of the boat, horse and camel. A zombie added at id 13 in the spawn test is never
     * tracked.
     */
    private static final long BOAT = 10, HORSE = 11, CAMEL = 12;

    @TempDir
    Path data;

    /**
     * Starts the game at 0.5/64/0.5 and echoes that start's stack, so every test begins with
     * nothing pending.
     */
    private ExampleHost start() throws Exception {
        ExampleHost host = new ExampleHost(this.data, "Alex");
        host.startGame(0.5F, 64, 0.5F);
        host.answerLatency();
        return host;
    }

    // Runtime id r, unique id r + 100.
    private static AddEntityPacket add(long runtimeId, String identifier, float x, float y, float z) {
        AddEntityPacket add = new AddEntityPacket();
        add.setRuntimeEntityId(runtimeId);
        add.setUniqueEntityId(runtimeId + 100);
        add.setIdentifier(identifier);
        add.setPosition(Vector3f.from(x, y, z));
        add.setMotion(Vector3f.ZERO);
        // The second rotation component, 90, is read back as the camel's yaw in the spawn test.
        add.setRotation(Vector2f.from(0, 90));
        return add;
    }

    private static MoveEntityAbsolutePacket move(long runtimeId, float x, float y, float z, boolean teleport, boolean force) {
        MoveEntityAbsolutePacket move = new MoveEntityAbsolutePacket();
        move.setRuntimeEntityId(runtimeId);
        move.setPosition(Vector3f.from(x, y, z));
        move.setRotation(Vector3f.from(0, 90, 90));
        move.setTeleported(teleport);
        move.setForceMove(force);
        return move;
    }

    private static SetEntityLinkPacket link(long from, long to, EntityLinkData.Type type) {
        SetEntityLinkPacket link = new SetEntityLinkPacket();
        // The link's final 0.5 is read back as the horse's boat angular velocity in the links
        // test.
        link.setEntityLink(new EntityLinkData(from, to, type, false, false, 0.5F));
        return link;
    }

    private static EnumMap<EntityFlag, Boolean> flags(EntityFlag... set) {
        EnumMap<EntityFlag, Boolean> flags = new EnumMap<>(EntityFlag.class);
        for (EntityFlag flag : set) flags.put(flag, true);
        return flags;
    }

    /**
     * Sends one client input at a fixed pose with zero motion. Tests use it to step entity
     * interpolation one input at a time.
     */
    private static void input(ExampleHost host) {
        host.client(host.input(Vector3f.from(0.5F, 65.62F, 0.5F), Vector3f.ZERO));
    }

    /**
     * The acknowledged cache for this id, or null when the add has not been echoed yet, or the
     * entity was removed or never tracked.
     */
    private static EntityCache live(ExampleHost host, long runtimeId) {
        return host.player.compensatedWorld.getEntity(runtimeId);
    }

    @Test
    void spawnsApplyOnEchoWithTheirDataAttributesAndEffects() throws Exception {
        ExampleHost host = start();
        // Makes the boat buoyant in water through its entity data, which is checked after the
        // echo.
        AddEntityPacket boat = add(BOAT, "minecraft:boat", 1, 64.375F, 1);
        boat.getMetadata().putType(EntityDataTypes.IS_BUOYANT, true);
        boat.getMetadata().putType(EntityDataTypes.BUOYANCY_DATA, "{\"liquid_blocks\":[\"water\"]}");
        host.server(boat);
        AddEntityPacket horse = add(HORSE, "minecraft:horse", 5, 64, 5);
        // Sends an attribute and a WIDTH of 2 with the add. After the echo the width is 2, while
        // the height, 1.6, is not taken from anything sent here.
        horse.getAttributes().add(new AttributeData("minecraft:movement", 0, 1, 0.3F));
        horse.getMetadata().putType(EntityDataTypes.WIDTH, 2.0F);
        host.server(horse);
        host.server(add(CAMEL, "minecraft:camel", 9, 64, 9));
        // The zombie is not among the three pending entities and never becomes live.
        host.server(add(13, "minecraft:zombie", 0, 64, 0));
        SetEntityDataPacket tame = new SetEntityDataPacket();
        tame.setRuntimeEntityId(HORSE);
        tame.getMetadata().putFlags(flags(EntityFlag.TAMED, EntityFlag.SADDLED));
        host.server(tame);
        MobEffectPacket effect = new MobEffectPacket();
        effect.setRuntimeEntityId(HORSE);
        effect.setEvent(MobEffectPacket.Event.ADD);
        // After the echo, amplifier 1 shows up as a known jump boost of 0.2 on the horse.
        effect.setEffectId(8);
        effect.setAmplifier(1);
        effect.setDuration(600);
        host.server(effect);

        // Sent, not seen: nothing the client shows has changed.
        BoarPlayer player = host.player;
        assertTrue(player.compensatedWorld.getEntities().isEmpty());
        assertEquals(3, player.compensatedWorld.getPendingEntities().size());
        EntityCache pendingHorse = player.compensatedWorld.getPendingEntities().get(HORSE);
        // Even the pending cache leaves the tame flags unapplied and the horse ground UNKNOWN
        // until the echo.
        assertFalse(pendingHorse.isTamedAndSaddled());
        assertEquals(HorseGround.State.UNKNOWN, pendingHorse.getHorseGround().state());

        host.answerLatency();
        assertTrue(player.compensatedWorld.getPendingEntities().isEmpty());
        assertNull(live(host, 13));
        EntityCache boatCache = live(host, BOAT);
        // Wire positions are actor space: the boat stands its 0.375 offset below, its history not.
        assertEquals(0.375F, boatCache.getYOffset());
        // The wire Y of 64.375 minus the 0.375 offset gives 64, while the follower history keeps
        // 64.375.
        assertEquals(64, boatCache.getCurrent().getPos().y);
        assertEquals(64, boatCache.getAcknowledgedPositionTarget().y);
        assertEquals(0, boatCache.getFollowerHistory().latestMoveDistanceSquared(1, 64.375F, 1));
        assertEquals(BOAT + 100, boatCache.getUniqueId());
        assertTrue(boatCache.getBoatBuoyancy().matches("minecraft:water"));
        // The boat's width of 1.6 comes without any WIDTH entity data.
        assertEquals(1.6F, boatCache.getDimensions().width());

        EntityCache horseCache = live(host, HORSE);
        assertEquals(2.0F, horseCache.getDimensions().width());
        assertEquals(1.6F, horseCache.getDimensions().height());
        assertEquals(0.3F, horseCache.getAttribute("minecraft:movement", 0));
        assertTrue(horseCache.isTamedAndSaddled());
        assertEquals(HorseGround.State.TRUE, horseCache.getHorseGround().state());
        assertTrue(horseCache.getHorseJumpEffect().known());
        assertEquals(0.2F, horseCache.getHorseJumpEffect().boost(), 1e-6);
        assertFalse(horseCache.getHorseImmobility().slidingPossible());
        assertEquals(90, live(host, CAMEL).getYaw());
    }

    @Test
    void serverMovesAreReachedOverThreeInputsAndFiledInTheHistory() throws Exception {
        ExampleHost host = start();
        host.server(add(CAMEL, "minecraft:camel", 9, 64, 9));
        host.answerLatency();
        EntityCache camel = live(host, CAMEL);
        // The move is unapplied until its echo, so an input before it leaves x at 9.
        host.server(move(CAMEL, 12, 64, 9, false, false));
        input(host);
        assertEquals(9, camel.getCurrent().getPos().x);

        host.answerLatency();
        // Once echoed, the history holds the target 12/64/9 at once, but the pose reaches it over
        // three inputs. From 9 to 12 that is steps of 1: 10, 11, 12. Each step is ticked in the
        // history at the player's tick.
        assertEquals(0, camel.getFollowerHistory().latestMoveDistanceSquared(12, 64, 9));
        float[] expected = {10, 11, 12};
        for (float x : expected) {
            input(host);
            assertEquals(x, camel.getCurrent().getPos().x, 1e-5);
            assertTrue(camel.getFollowerHistory().tickedAt(host.player.tick));
        }
        // The third step ends the interpolation exactly on the target.
        assertFalse(camel.getCurrent().isInterpolating());
        assertEquals(12, camel.getCurrent().getPos().x);
    }

    @Test
    void linksAndRemovalsApplyOnEcho() throws Exception {
        ExampleHost host = start();
        host.server(add(HORSE, "minecraft:horse", 5, 64, 5));
        host.server(add(CAMEL, "minecraft:camel", 9, 64, 9));
        host.answerLatency();
        EntityCache horse = live(host, HORSE);
        // The camel is linked to the horse as a passenger, and the player, unique id 1, as its
        // rider; neither link shows before the echo.
        host.server(link(HORSE + 100, CAMEL + 100, EntityLinkData.Type.PASSENGER));
        host.server(link(HORSE + 100, 1, EntityLinkData.Type.RIDER));
        assertTrue(horse.getPassengers().isEmpty());

        host.answerLatency();
        // A player goes ahead of a mob.
        assertTrue(horse.hasFirstPlayerPassenger(1));
        assertEquals(2, horse.getPassengers().size());
        // Two passengers are counted, and the link's 0.5 is kept as the horse's boat angular
        // velocity.
        assertEquals(0.5F, horse.getBoatAngularVelocity());

        // The rider link's removal and the camel's removal both wait for the echo, so the camel is
        // still live until then.
        host.server(link(HORSE + 100, 1, EntityLinkData.Type.REMOVE));
        RemoveEntityPacket remove = new RemoveEntityPacket();
        remove.setUniqueEntityId(CAMEL + 100);
        host.server(remove);
        assertNotNull(live(host, CAMEL));
        host.answerLatency();
        assertNull(live(host, CAMEL));
        // Removing the camel also drops it from the horse's passengers.
        assertTrue(horse.getPassengers().isEmpty());
    }

    @Test
    void deltaMovesKeepAbsentAxesAndTeleportsLandAtOnce() throws Exception {
        ExampleHost host = start();
        host.server(add(BOAT, "minecraft:boat", 1, 64.375F, 1));
        // The absolute move sets an interpolation target at x 4. The delta then carries only Y,
        // 70.375, and is flagged as teleporting.
        host.server(move(BOAT, 4, 64.375F, 1, false, false));
        MoveEntityDeltaPacket delta = new MoveEntityDeltaPacket();
        delta.setRuntimeEntityId(BOAT);
        delta.getFlags().add(MoveEntityDeltaPacket.Flag.HAS_Y);
        delta.getFlags().add(MoveEntityDeltaPacket.Flag.TELEPORTING);
        delta.setY(70.375F);
        host.server(delta);
        host.answerLatency();
        input(host);

        // The teleport builds on the interpolation target and ends the interpolation.
        EntityCache boat = live(host, BOAT);
        // The teleport takes x 4 from the target and 70.375 minus 0.375 = 70 for Y, and lands at
        // once rather than interpolating.
        assertEquals(new Vec3(4, 70, 1).toString(), boat.getCurrent().getPos().toString());
        assertFalse(boat.getCurrent().isInterpolating());
        // The history gets a whole pose, the absent axes taken from the last wire values.
        assertEquals(0, boat.getFollowerHistory().latestMoveDistanceSquared(4, 70.375F, 1));
        assertEquals(70, boat.getServerPosition().y);
    }

    @Test
    void ordinaryMovesTimeTheServerTickGrid() throws Exception {
        ExampleHost host = start();
        host.server(add(CAMEL, "minecraft:camel", 9, 64, 9));
        host.answerLatency();
        FollowerHistory history = live(host, CAMEL).getFollowerHistory();
        // After a teleporting move is echoed, the history reports "arrival-samples" as its reason
        // not to trust the server clock. Ten ordinary moves, each at least 55 ms apart, clear that
        // reason.
        host.server(move(CAMEL, 9, 64, 9, true, false));
        host.answerLatency();
        assertEquals("arrival-samples", history.untrustedClockReason());
        for (int i = 0; i < 10; i++) {
            Thread.sleep(55);
            host.server(move(CAMEL, 9, 64, 9, false, false));
            host.answerLatency();
        }
        assertNull(history.untrustedClockReason());
    }

    @Test
    void nothingIsQueuedForAnEntityOnceItsRemovalIsSentAndAReAddKeepsItsImmobility() throws Exception {
        ExampleHost host = start();
        host.server(add(HORSE, "minecraft:horse", 5, 64, 5));
        host.answerLatency();
        EntityCache old = live(host, HORSE);
        RemoveEntityPacket remove = new RemoveEntityPacket();
        remove.setUniqueEntityId(HORSE + 100);
        host.server(remove);
        // Counts the packets sent so far, to show that the move after the removal goes out with no
        // latency stack behind it.
        int sent = host.toClient.size();
        host.server(move(HORSE, 7, 64, 5, false, false));
        // Only the move itself went out, no latency stack behind it.
        assertEquals(sent + 1, host.toClient.size());

        // Adding the same runtime id again builds a new cache, which shares the old cache's
        // immobility object and starts at the new x of 7.
        host.server(add(HORSE, "minecraft:horse", 7, 64, 5));
        host.answerLatency();
        EntityCache readded = live(host, HORSE);
        assertNotSame(old, readded);
        assertSame(old.getHorseImmobility(), readded.getHorseImmobility());
        assertEquals(7, readded.getCurrent().getPos().x);
    }

    @Test
    void jumpBoostIsKnownOnlyWhenItOutlastsTheInputsItWasInFlight() throws Exception {
        ExampleHost host = start();
        host.server(add(HORSE, "minecraft:horse", 5, 64, 5));
        host.answerLatency();
        EntityCache horse = live(host, HORSE);
        MobEffectPacket effect = new MobEffectPacket();
        effect.setRuntimeEntityId(HORSE);
        effect.setEvent(MobEffectPacket.Event.ADD);
        effect.setEffectId(8);
        effect.setDuration(2);
        host.server(effect);
        input(host);
        input(host);
        // Sent before two inputs: three inputs of uncertainty, as long as the duration.
        host.answerLatency();
        assertFalse(horse.getHorseJumpEffect().known());

        effect.setDuration(100);
        host.server(effect);
        input(host);
        host.answerLatency();
        assertTrue(horse.getHorseJumpEffect().known());

        // Skipped frames change the input epoch: the send-time count no longer compares.
        host.server(effect);
        host.input(Vector3f.ZERO, Vector3f.ZERO);
        input(host);
        host.answerLatency();
        assertFalse(horse.getHorseJumpEffect().known());

        effect.setEvent(MobEffectPacket.Event.REMOVE);
        host.server(effect);
        host.answerLatency();
        assertEquals(0, horse.getHorseJumpEffect().boost());
    }

    @Test
    void staticSeatsTakeTheirOwnLinksButNeverATrackedEntity() throws Exception {
        // Writes the config that names armor stands and pigs as static seat identifiers, before
        // start builds the host from the data directory.
        Files.writeString(this.data.resolve("config.json"),
                "{\"debugMode\":false,\"staticSeatIdentifiers\":[\"minecraft:armor_stand\",\"minecraft:pig\"]}");
        ExampleHost host = start();
        host.server(add(20, "minecraft:armor_stand", 3, 64, 3));
        host.server(add(21, "minecraft:pig", 4, 64, 4));
        // The pig is tracked, so its rider link lands on its cache and no static seat is set, even
        // though pigs are listed. The armor stand's link does set the static seat, and the armor
        // stand never becomes live.
        host.server(link(121, 1, EntityLinkData.Type.RIDER));
        host.answerLatency();
        assertNull(host.player.staticSeat);
        assertTrue(live(host, 21).hasFirstPlayerPassenger(1));

        host.server(link(120, 1, EntityLinkData.Type.RIDER));
        host.answerLatency();
        assertNotNull(host.player.staticSeat);
        assertNull(live(host, 20));
    }

    /**
     * The driven boat is set up as the ride code would leave it; the pass runs as the input
     * handler runs it, without the prediction after it.
     */
    @Test
    void drivenBoatTakesServerStepsAndIsHandedBackWhenControlEnds() throws Exception {
        ExampleHost host = start();
        BoarPlayer player = host.player;
        host.server(add(BOAT, "minecraft:boat", 1, 64.375F, 1));
        host.server(link(BOAT + 100, 1, EntityLinkData.Type.RIDER));
        host.answerLatency();
        EntityCache boat = live(host, BOAT);
        // A hand-built VehicleData, in the state a ride would leave it, marks the player as
        // driving the boat.
        VehicleData ride = new VehicleData();
        ride.vehicleRuntimeId = BOAT;
        ride.vehicleUniqueId = BOAT + 100;
        ride.mountedEntity = boat;
        ride.type = VehicleType.BOAT;
        player.vehicleData = ride;
        FollowerHistory history = boat.getFollowerHistory();

        // The first pass while driving marks the boat's history as locally predicted and records a
        // control start pose, which is read once here.
        pass(player);
        assertTrue(history.isLocallyPredicted());
        assertNotNull(boat.takeBoatControlStartPose());

        // An ordinary move of the boat the client drives leaves it alone; a forced one is stepped.
        host.server(move(BOAT, 4, 64.375F, 1, false, false));
        // A move that is not forced only sets the acknowledged target to x 4. No controlled step
        // is queued, and the history gets no sample of it, so the distance to 4/64.375/1 is
        // infinite.
        host.answerLatency();
        pass(player);
        assertNull(boat.takeControlledBoatStep());
        assertEquals(4, boat.getAcknowledgedPositionTarget().x);
        assertEquals(Float.POSITIVE_INFINITY, history.latestMoveDistanceSquared(4, 64.375F, 1));
        // A forced move, followed by a motion of 0.5 upwards, is applied on the echo; the motion
        // is kept as acknowledged motion.
        host.server(move(BOAT, 4, 64.375F, 1, false, true));
        SetEntityMotionPacket motion = new SetEntityMotionPacket();
        motion.setRuntimeEntityId(BOAT);
        motion.setMotion(Vector3f.from(0, 0.5F, 0));
        host.server(motion);
        host.answerLatency();
        assertEquals(0.5F, boat.getAcknowledgedMotion().y);
        pass(player);
        EntityCache.ControlledBoatStep step = boat.takeControlledBoatStep();
        // The step goes one third of the way from 1 to 4, which is 2, and is stamped with the
        // current input tick.
        assertEquals(2, step.position().x, 1e-5);
        assertEquals(player.tick, step.inputTick());

        // Clearing the vehicle data ends control: the next pass hands the boat back, stops local
        // prediction and records the end tick.
        player.vehicleData = null;
        pass(player);
        assertFalse(history.isLocallyPredicted());
        assertEquals(player.tick, history.controlEndTick());
        // Shown from the pose before this tick's step, on its way to the interpolation target.
        assertEquals(2, history.renderX(), 1e-5);
        CachedEntityState current = boat.getCurrent();
        // The current pose has already moved one more step towards 4, reaching x 3.
        assertEquals(3, current.getPos().x, 1e-5);
    }

    /**
     * Runs the pass the way the input handler does. It advances the tick and stamps an arrival
     * time first, because the entity pass reads both.
     */
    private static void pass(BoarPlayer player) {
        player.tick++;
        player.inputArrivalNs = System.nanoTime();
        EntityTickPass.tick(player);
    }
}
