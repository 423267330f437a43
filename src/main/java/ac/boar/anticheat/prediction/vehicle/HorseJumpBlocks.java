/*
 * Decides from the compensated world whether the blocks under a horse cut its jump, and turns that
 * answer into a launch factor. The answer has three values, with null standing for a needed block
 * that is not known.
 */
package ac.boar.anticheat.prediction.vehicle;

import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.util.math.Box;
import ac.boar.mappings.block.HorseJumpMaterial;

import java.util.OptionalInt;

public final class HorseJumpBlocks {
    private HorseJumpBlocks() {
    }

    /**
     * Null maps to NaN so an unknown answer carries through the arithmetic; true gives 0.6 and
     * false gives 1.0.
     */
    public static float factor(final Boolean prevented) {
        return prevented == null ? Float.NaN : (prevented ? 0.6F : 1.0F);
    }

    /**
     * Probes the block at the player's x and z and the floor of the box bottom. It reads the block
     * below only when the feet material is belowProbe or the bottom sits exactly on a block
     * boundary: minY 64.0 checks y 63, while minY 64.5 returns false.
     */
    public static Boolean preventsJump(final BoarPlayer player, final Box box) {
        int x = (int) Math.floor(player.position.x);
        int y = (int) Math.floor(box.minY);
        int z = (int) Math.floor(player.position.z);

        HorseJumpMaterial feet = material(player, x, y, z);
        if (!feet.known) {
            return null;
        }
        if (feet.preventsJump) {
            return true;
        }
        if (!feet.belowProbe && !(box.minY <= y)) {
            return false;
        }

        HorseJumpMaterial below = material(player, x, y - 1, z);
        if (!below.known) {
            return null;
        }
        return below.preventsJump;
    }

    private static HorseJumpMaterial material(final BoarPlayer player, final int x, final int y, final int z) {
        // Empty when the world holds no known block there, which yields UNKNOWN.
        OptionalInt raw = player.compensatedWorld.getKnownMappedRawBlockAt(x, y, z, 0);
        if (raw.isEmpty()) {
            return HorseJumpMaterial.UNKNOWN;
        }
        return player.mappingInfo.horseJumpMaterial().apply(raw.getAsInt());
    }
}
