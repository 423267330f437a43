/*
 * Acknowledgment record for the chunk column at chunkX/chunkZ in one dimension, carrying a section
 * array and a boolean array alongside it.
 */
package ac.boar.anticheat.ack.types;

import ac.boar.anticheat.ack.Acknowledgment;
import ac.boar.anticheat.util.Dimension;
import ac.boar.anticheat.util.geyser.BoarChunkSection;

public record ChunkLoadAck(int chunkX, int chunkZ, Dimension dimension, BoarChunkSection[] sections, boolean[] knownSections) implements Acknowledgment {
}
