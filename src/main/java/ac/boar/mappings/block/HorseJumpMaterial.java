package ac.boar.mappings.block;

/**
 * How a block under a horse's feet affects its jump. known is false only for UNKNOWN;
 * preventsJump weakens the jump; belowProbe asks for the block below the feet to be read too.
 */
public final class HorseJumpMaterial {
    public static final HorseJumpMaterial UNKNOWN = new HorseJumpMaterial(false, false, false);

    public final boolean known, preventsJump, belowProbe;

    public HorseJumpMaterial(boolean known, boolean preventsJump, boolean belowProbe) {
        this.known = known;
        this.preventsJump = preventsJump;
        this.belowProbe = belowProbe;
    }
}
