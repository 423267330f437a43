package ac.boar.mappings.block;

// Placeholder until the world issue lands.
public final class HorseJumpMaterial {
    public static final HorseJumpMaterial UNKNOWN = new HorseJumpMaterial(false, false, false);
    public final boolean known, preventsJump, belowProbe;

    public HorseJumpMaterial(boolean known, boolean preventsJump, boolean belowProbe) {
        this.known = known;
        this.preventsJump = preventsJump;
        this.belowProbe = belowProbe;
    }
}
