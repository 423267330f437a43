/*
 * Tracks a boat's buoyancy settings from entity metadata, where IS_BUOYANT switches the feature
 * and BUOYANCY_DATA carries a JSON profile that is parsed into the fields. While disabled, the
 * gravity, liquid-set and liquid-match queries all return false. Switching from disabled to
 * enabled first resets every field to its default, and a profile is applied only while enabled.
 * Within one update, a BUOYANCY_DATA entry is skipped if it is reached before an IS_BUOYANT entry
 * that turns the feature on.
 */
package ac.boar.anticheat.compensated.cache.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataMap;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;

/**
 * Buoyancy state of a boat: whether it floats, the buoyancy coefficient, how it moves on liquid,
 * whether it auto-steps out of a liquid, and the set of blocks that count as liquid.
 *
 * <p>Updated from {@link EntityDataTypes#IS_BUOYANT} and the JSON string in
 * {@link EntityDataTypes#BUOYANCY_DATA}. Every field in that JSON is optional and may be of any JSON
 * type; missing or null values keep the current value, and other types are coerced instead of failing.
 */
public final class BoatBuoyancy {
    public enum Movement {NONE, WAVES, BOBBING}

    private boolean enabled = true;
    private float base = 1.0F;
    private boolean applyGravity = true;
    private Movement movement = Movement.WAVES;
    private boolean autoStep;
    private final Set<String> liquids = new HashSet<>();

    public boolean enabled() {
        return enabled;
    }

    public float base() {
        return base;
    }

    /**
     * Gravity needs both the enabled flag and the profile's apply_gravity value.
     */
    public boolean appliesGravity() {
        return this.enabled && this.applyGravity;
    }

    public Movement movement() {
        return movement;
    }

    public boolean autoStep() {
        return autoStep;
    }

    public boolean hasLiquids() {
        return this.enabled && !this.liquids.isEmpty();
    }

    /**
     * The identifier is compared exactly against the stored names, which load always keeps in
     * namespaced form, so a bare name such as "water" never matches.
     */
    public boolean matches(final String identifier) {
        return this.enabled && this.liquids.contains(identifier);
    }

    public void update(final EntityDataMap update) {
        // Entries are handled in whatever order the map yields them, so the enabled state seen by
        // a BUOYANCY_DATA entry depends on that order.
        update.forEach((type, value) -> {
            if (type == EntityDataTypes.IS_BUOYANT) {
                // A null or non-Boolean value counts as not buoyant.
                final boolean enabled = Boolean.TRUE.equals(value);
                // The reset runs only on a false-to-true change, so a repeated true keeps the
                // loaded profile.
                if (enabled && !this.enabled) {
                    this.reset();
                }

                this.enabled = enabled;
            } else if (type == EntityDataTypes.BUOYANCY_DATA && this.enabled) {
                this.load((String) value);
            }
        });
    }

    private void reset() {
        this.base = 1.0F;
        this.applyGravity = true;
        this.movement = Movement.WAVES;
        this.autoStep = false;
        this.liquids.clear();
    }

    private void load(final String data) {
        // The liquids are cleared before parsing, so malformed JSON leaves an empty liquid set
        // while the other fields keep their earlier values.
        this.liquids.clear();
        final JsonObject profile;
        try {
            // This catches both a parse error and a root that is not an object, since
            // getAsJsonObject throws for any other root.
            profile = new JsonParser().parse(data).getAsJsonObject();
        } catch (final RuntimeException ignored) {
            return;
        }

        this.base = number(profile, "base_buoyancy", this.base);
        this.applyGravity = bool(profile, "apply_gravity", this.applyGravity);
        final JsonElement mode = profile.get("movement_type");
        // Unlike the other keys, a missing or non-string movement_type does not keep the current
        // value: it becomes "" and falls to WAVES.
        final String name = mode != null && mode.isJsonPrimitive() && mode.getAsJsonPrimitive().isString()
            ? mode.getAsString() : "";
        this.movement = switch (name) {
            case "none" -> Movement.NONE;
            case "bobbing" -> Movement.BOBBING;
            default -> Movement.WAVES;
        };

        this.autoStep = bool(profile, "can_auto_step_from_liquid", this.autoStep);
        final JsonElement blocks = profile.get("liquid_blocks");
        if (blocks != null && blocks.isJsonArray()) {
            for (final JsonElement block : blocks.getAsJsonArray()) {
                if (block.isJsonPrimitive() && block.getAsJsonPrimitive().isString()) {
                    final String identifier = block.getAsString();
                    // "water" is stored as "minecraft:water" and "mod:oil" stays as it is;
                    // non-string elements are skipped and duplicates collapse in the set.
                    this.liquids.add(identifier.contains(":") ? identifier : "minecraft:" + identifier);
                }
            }
        }
    }

    /**
     * Missing or null values give the fallback, arrays, objects and strings give 0, and booleans
     * give 1 or 0.
     */
    private static float number(final JsonObject profile, final String key, final float fallback) {
        final JsonElement value = profile.get(key);
        if (value == null || value.isJsonNull()) {
            return fallback;
        }
        if (!value.isJsonPrimitive()) {
            return 0.0F;
        }
        if (value.getAsJsonPrimitive().isBoolean()) {
            return value.getAsBoolean() ? 1.0F : 0.0F;
        }
        if (!value.getAsJsonPrimitive().isNumber()) {
            return 0.0F;
        }
        final String literal = value.getAsString();
        // A literal with no '.', 'e' or 'E' is read as an integer and converted from BigInteger
        // when it fits in 64 bits. For example, "3" gives 3.0F, while "1.5" and larger integers go
        // through the double path.
        if (literal.indexOf('.') < 0 && literal.indexOf('e') < 0 && literal.indexOf('E') < 0) {
            final BigInteger integer = value.getAsBigInteger();
            if (integer.bitLength() <= (integer.signum() < 0 ? 63 : 64)) {
                return integer.floatValue();
            }
        }
        return (float) value.getAsDouble();
    }

    private static boolean bool(final JsonObject profile, final String key, final boolean fallback) {
        final JsonElement value = profile.get(key);
        if (value == null || value.isJsonNull()) {
            return fallback;
        }
        // The truth rules: arrays and objects are true when non-empty, numbers when not zero, and
        // strings when non-empty and not starting with NUL. So the string "false" gives true.
        return value.isJsonArray() ? value.getAsJsonArray().size() != 0
            : value.isJsonObject() ? !value.getAsJsonObject().entrySet().isEmpty()
            : value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean()
            : value.getAsJsonPrimitive().isNumber() ? value.getAsDouble() != 0.0
            : !value.getAsString().isEmpty() && value.getAsString().charAt(0) != '\0';
    }
}
