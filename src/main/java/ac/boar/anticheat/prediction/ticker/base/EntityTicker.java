package ac.boar.anticheat.prediction.ticker.base;

import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;
import lombok.RequiredArgsConstructor;

// Placeholder until the collision issue lands.
@RequiredArgsConstructor
public class EntityTicker {
    private final BoarPlayer player;

    public Vec3 fluidPushFor(Box box) { return Vec3.ZERO.clone(); }
    public boolean touchesWater(Box box) { return false; }
    public boolean touchesFluid(Box box) { return false; }
}
