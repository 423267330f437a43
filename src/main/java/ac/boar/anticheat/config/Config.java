package ac.boar.anticheat.config;

import java.util.Set;

/**
 * The settings read from config.json in the data folder.
 */
public record Config(boolean debugMode, Set<String> staticSeatIdentifiers) {
}
