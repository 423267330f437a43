package ac.boar.geyser;

import ac.boar.anticheat.Boar;
import ac.boar.anticheat.config.Config;
import ac.boar.anticheat.packets.ClientPacketHandler;
import ac.boar.anticheat.packets.ServerPacketHandler;
import ac.boar.anticheat.player.BoarPlayer;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.geysermc.geyser.session.GeyserSession;

/**
 * The start: the class the host proxy calls. It loads the config, sets Boar up, keeps one
 * BoarPlayer per session and passes it the session's packets in both directions.
 */
public final class BoarGeyser {
    private final Path dataFolder;
    private final Map<GeyserSession, BoarPlayer> players = new ConcurrentHashMap<>();

    public BoarGeyser(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    public void onEnable() throws IOException {
        Path file = this.dataFolder.resolve("config.json");
        if (!Files.exists(file)) {
            Files.createDirectories(this.dataFolder);
            try (InputStream in = BoarGeyser.class.getResourceAsStream("/config.json")) {
                Files.copy(in, file);
            }
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            Boar.start(this, new Gson().fromJson(reader, Config.class));
        }
        Boar.log("enabled, debugMode=" + Boar.getConfig().debugMode());
    }

    /**
     * Per-tick boat state dumps and extra traces, only with -Dboar.developerDebug=true.
     */
    public boolean developerDebug() {
        return Boolean.getBoolean("boar.developerDebug");
    }

    public BoarPlayer onSessionJoin(GeyserSession session) {
        BoarPlayer player = new BoarPlayer(session);
        this.players.put(session, player);
        Boar.log(session.name() + " joined");
        return player;
    }

    public void onSessionLeave(GeyserSession session) {
        if (this.players.remove(session) != null) Boar.log(session.name() + " left");
    }

    /**
     * A packet from the server to the player: read, forwarded to the client, then followed by the
     * latency stacks of what it changes.
     */
    public void onServerPacket(GeyserSession session, BedrockPacket packet) {
        BoarPlayer player = this.players.get(session);
        if (player == null) {
            session.sendUpstreamPacket(packet);
            return;
        }
        synchronized (player) {
            ServerPacketHandler.handle(player, packet);
            session.sendUpstreamPacket(packet);
            player.getLatencyUtil().flush();
        }
    }

    /**
     * A packet from the player's client to the server.
     */
    public void onClientPacket(GeyserSession session, BedrockPacket packet) {
        BoarPlayer player = this.players.get(session);
        if (player == null) return;
        synchronized (player) {
            ClientPacketHandler.handle(player, packet);
            player.getLatencyUtil().flush();
        }
    }
}
