/*
 * Holds the one running instance and its config as static state, both set by start, and writes log
 * lines to standard output with a [Boar] prefix. Before start runs, both getters return null.
 */
package ac.boar.anticheat;

import ac.boar.anticheat.config.Config;
import ac.boar.geyser.BoarGeyser;

import lombok.Getter;

public final class Boar {
    @Getter
    private static Boar instance;
    @Getter
    private static Config config;

    @Getter
    private final BoarGeyser platform;

    private Boar(BoarGeyser platform) {
        this.platform = platform;
    }

    /**
     * The config is stored before the instance is built, and a later call replaces both.
     */
    public static void start(BoarGeyser platform, Config config) {
        Boar.config = config;
        Boar.instance = new Boar(platform);
    }

    public static void log(String message) {
        System.out.println("[Boar] " + message);
    }

    public static void debug(String message, DebugMessage level) {
        log("[" + level + "] " + message);
    }

    public enum DebugMessage {
        INFO
    }
}
