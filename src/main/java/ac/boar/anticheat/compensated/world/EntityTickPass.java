package ac.boar.anticheat.compensated.world;

import ac.boar.anticheat.player.BoarPlayer;

// Placeholder until the entity issue lands: the per-input pass over every tracked entity.
public final class EntityTickPass {
    private EntityTickPass() {
    }

    public static void tick(BoarPlayer player) {
    }
}
