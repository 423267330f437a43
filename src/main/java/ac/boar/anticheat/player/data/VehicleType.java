/*
 * Maps an entity identifier to a vehicle category, ignoring case. Boats and rafts are matched by
 * suffix first, and unlisted identifiers fall back to OTHER.
 */
package ac.boar.anticheat.player.data;

import java.util.Locale;

public enum VehicleType {
    BOAT, HORSE, CAMEL, LLAMA, PIG, STRIDER, MINECART, HAPPY_GHAST, OTHER;

    public static final float BOAT_OFFSET = 0.375f;

    public static VehicleType fromIdentifier(String identifier) {
        // Checked before the switch because boat variants are matched by suffix, not by exact
        // name.
        if (isBoat(identifier)) {
            return BOAT;
        }

        return switch (identifier.toLowerCase(Locale.ROOT)) {
            case "minecraft:horse", "minecraft:donkey", "minecraft:mule", "minecraft:skeleton_horse", "minecraft:zombie_horse" -> HORSE;
            case "minecraft:camel" -> CAMEL;
            case "minecraft:llama", "minecraft:trader_llama" -> LLAMA;
            case "minecraft:pig" -> PIG;
            case "minecraft:strider" -> STRIDER;
            case "minecraft:minecart" -> MINECART;
            case "minecraft:happy_ghast" -> HAPPY_GHAST;
            default -> OTHER;
        };
    }

    public static boolean isBoat(String identifier) {
        // A null identifier throws here; both "minecraft:oak_boat" and "minecraft:bamboo_raft"
        // match by suffix.
        String id = identifier.toLowerCase(Locale.ROOT);
        return id.equals("minecraft:boat") || id.endsWith("_boat") || id.endsWith("_raft");
    }
}
