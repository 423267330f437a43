package ac.boar.anticheat.util.geyser;

// Placeholder until the world issue lands.
public final class BoarChunkSection {
}
