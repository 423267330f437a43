package ac.boar.anticheat.player.data;

import java.util.EnumMap;
import java.util.Map;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;

/**
 * The player's own entity flags, as last acknowledged from the server's entity data.
 */
public final class FlagTracker {
    private final Map<EntityFlag, Boolean> flags = new EnumMap<>(EntityFlag.class);

    public boolean has(EntityFlag flag) {
        return Boolean.TRUE.equals(this.flags.get(flag));
    }

    public void set(Map<EntityFlag, Boolean> flags) {
        this.flags.clear();
        this.flags.putAll(flags);
    }
}
