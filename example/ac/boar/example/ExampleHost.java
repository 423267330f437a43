package ac.boar.example;

import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.geyser.BoarGeyser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.bedrock.packet.MovePlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.NetworkStackLatencyPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerAuthInputPacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.geysermc.geyser.session.GeyserSession;

/**
 * Does the host's part for one player: starts the program, joins a session, passes server and
 * client packets through the start's hooks and answers latency packets as a Bedrock client does.
 */
public final class ExampleHost {
    public final BoarGeyser boar;
    public final GeyserSession session;
    public final BoarPlayer player;
    // Every packet that reached the client, in order.
    public final List<BedrockPacket> toClient = new ArrayList<>();
    private int answered;
    private long frame;

    public ExampleHost(Path dataFolder, String name) throws IOException {
        this.boar = new BoarGeyser(dataFolder);
        this.boar.onEnable();
        this.session = new GeyserSession(name, this.toClient::add);
        this.player = this.boar.onSessionJoin(this.session);
    }

    public void server(BedrockPacket packet) {
        this.boar.onServerPacket(this.session, packet);
    }

    public void client(BedrockPacket packet) {
        this.boar.onClientPacket(this.session, packet);
    }

    /**
     * Echoes every latency packet the client has received since the last call, in order.
     */
    public void answerLatency() {
        while (this.answered < this.toClient.size()) {
            if (this.toClient.get(this.answered++) instanceof NetworkStackLatencyPacket latency && latency.isFromServer()) {
                NetworkStackLatencyPacket reply = new NetworkStackLatencyPacket();
                reply.setTimestamp(latency.getTimestamp());
                this.client(reply);
            }
        }
    }

    public void startGame(float x, float feetY, float z) {
        StartGamePacket start = new StartGamePacket();
        start.setRuntimeEntityId(1);
        start.setUniqueEntityId(1);
        start.setPlayerPosition(Vector3f.from(x, feetY + this.player.getYOffset(), z));
        start.setRotation(Vector2f.ZERO);
        start.setDimensionId(0);
        this.server(start);
    }

    /**
     * One input claiming the given eye position and tick-end velocity.
     */
    public PlayerAuthInputPacket input(Vector3f position, Vector3f delta) {
        PlayerAuthInputPacket input = new PlayerAuthInputPacket();
        input.setTick(++this.frame);
        input.setPosition(position);
        input.setDelta(delta);
        input.setRotation(Vector3f.ZERO);
        input.setMotion(Vector2f.ZERO);
        return input;
    }

    public List<MovePlayerPacket> corrections() {
        return this.toClient.stream().filter(MovePlayerPacket.class::isInstance).map(MovePlayerPacket.class::cast).toList();
    }

    private String blockUnderPlayer() {
        var world = this.player.compensatedWorld;
        return world.getKnownRawBlockAt(0, 63, 0, 0).isPresent() ? world.getBlockState(0, 63, 0, 0).block().toString() : "unknown";
    }

    /**
     * One player stands on a stone floor, sends inputs that match and one that claims a block to
     * the side, then takes the correction as a client does.
     */
    public static void main(String[] args) throws IOException {
        ExampleHost host = new ExampleHost(Path.of(args.length > 0 ? args[0] : "data"), "Steve");
        host.startGame(0.5F, 64.0F, 0.5F);
        // Runtime id 1 is minecraft:stone in the shipped block palette.
        host.server(new ExampleChunk().fill(-64, 63, 1).packet(0, 0));
        System.out.println("example: chunk sent, block under the player before the client's answer: " + host.blockUnderPlayer());
        host.answerLatency();
        System.out.println("example: chunk acknowledged, block under the player: " + host.blockUnderPlayer());

        Vector3f standing = Vector3f.from(0.5F, 64.0F + host.player.getYOffset(), 0.5F);
        Vector3f aside = Vector3f.from(1.5F, standing.getY(), 0.5F);
        for (Vector3f claim : new Vector3f[]{standing, standing, aside, standing, standing}) {
            int corrections = host.corrections().size();
            host.client(host.input(claim, Vector3f.ZERO));
            System.out.println("example: input " + host.player.tick + " claims " + claim + ": "
                    + (host.corrections().size() > corrections ? "flagged, corrected to " + host.corrections().getLast().getPosition() : "accepted"));
            host.answerLatency();
        }
        System.out.println("example: " + host.player.acceptedInputCount + " of " + host.player.tick + " inputs accepted");
        host.boar.onSessionLeave(host.session);
    }
}
