package ac.boar.mappings.block;

import ac.boar.anticheat.data.block.BoarBlockState;
import ac.boar.anticheat.util.math.Box;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtMapBuilder;
import org.cloudburstmc.protocol.bedrock.data.definitions.SimpleBlockDefinition;

/**
 * The block palette: every block state the program knows by the runtime id chunks carry, read
 * from block_palette.json. Each entry there is one block (its Bedrock identifier, an optional tag,
 * friction, horse jump material and collision boxes) with its states (runtime id, Bedrock states,
 * properties and, where they differ from the block's, their own boxes).
 */
public final class BlockMappings {
    private static final BlockMappings INSTANCE = load("/block_palette.json");
    // Friction of a block that names none.
    private static final float DEFAULT_FRICTION = 0.6F;

    private BoarBlockState[] states = new BoarBlockState[0];
    private final BoarBlockState unmapped = new BoarBlockState(null, null, Map.of(), List.of(), DEFAULT_FRICTION, HorseJumpMaterial.UNKNOWN);
    private final Set<Block> doorBlocks = new HashSet<>();
    private final Set<Block> trapDoorBlocks = new HashSet<>();
    private final Set<Block> fenceGateBlocks = new HashSet<>();
    private final Set<Block> stairsBlocks = new HashSet<>();
    private final Set<Block> climbableBlocks = new HashSet<>();
    private final Set<Integer> airIds = new HashSet<>();
    private int airId;

    public static BlockMappings get() {
        return INSTANCE;
    }

    /**
     * The state with this runtime id, or null when the palette does not have it.
     */
    public BoarBlockState getState(int runtimeId) {
        return runtimeId >= 0 && runtimeId < this.states.length ? this.states[runtimeId] : null;
    }

    /**
     * Stands for a runtime id the palette does not have: no block, no shape, no definition.
     */
    public BoarBlockState unmapped() {
        return this.unmapped;
    }

    public BoarBlockState air() {
        return this.states[this.airId];
    }

    public Set<Block> getDoorBlocks() {
        return this.doorBlocks;
    }

    public Set<Block> getTrapDoorBlocks() {
        return this.trapDoorBlocks;
    }

    public Set<Block> getFenceGateBlocks() {
        return this.fenceGateBlocks;
    }

    public Set<Block> getStairsBlocks() {
        return this.stairsBlocks;
    }

    public Set<Block> getClimbableBlocks() {
        return this.climbableBlocks;
    }

    public int airId() {
        return this.airId;
    }

    public Set<Integer> airIds() {
        return this.airIds;
    }

    /**
     * The horse jump material of a runtime id; UNKNOWN for an id the palette does not have.
     */
    public IntFunction<HorseJumpMaterial> horseJumpMaterial() {
        return id -> {
            BoarBlockState state = this.getState(id);
            return state == null ? HorseJumpMaterial.UNKNOWN : state.horseJumpMaterial();
        };
    }

    private static BlockMappings load(String resource) {
        try (InputStream in = BlockMappings.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("missing " + resource);
            }
            BlockMappings mappings = new BlockMappings();
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                for (JsonElement block : JsonParser.parseReader(reader).getAsJsonArray()) {
                    mappings.addBlock(block.getAsJsonObject());
                }
            }
            return mappings;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private void addBlock(JsonObject json) {
        String name = json.get("name").getAsString();
        Block block = Block.of(name);
        if (json.has("tag")) {
            Set<Block> tagged = switch (json.get("tag").getAsString()) {
                case "door" -> this.doorBlocks;
                case "trapdoor" -> this.trapDoorBlocks;
                case "fence_gate" -> this.fenceGateBlocks;
                case "stairs" -> this.stairsBlocks;
                case "climbable" -> this.climbableBlocks;
                default -> throw new IllegalStateException("unknown tag of " + name);
            };
            tagged.add(block);
        }
        float friction = json.has("friction") ? json.get("friction").getAsFloat() : DEFAULT_FRICTION;
        // "prevents" weakens a horse's jump; "below" makes the jump read the block below too.
        String jump = json.has("jump") ? json.get("jump").getAsString() : "";
        HorseJumpMaterial material = new HorseJumpMaterial(true, jump.equals("prevents"), jump.equals("below"));
        List<Box> blockBoxes = boxes(json.getAsJsonArray("boxes"));

        for (JsonElement element : json.getAsJsonArray("states")) {
            JsonObject state = element.getAsJsonObject();
            int id = state.get("id").getAsInt();
            NbtMap nbt = NbtMap.builder().putString("name", name).putCompound("states", nbtStates(state.getAsJsonObject("states"))).build();
            Map<Property<?>, Object> properties = new HashMap<>();
            JsonObject values = state.getAsJsonObject("properties");
            for (Property<?> property : Properties.ALL) {
                JsonElement value = values == null ? null : values.get(property.name());
                if (value != null) {
                    properties.put(property, property.type() == Boolean.class ? value.getAsBoolean() : value.getAsInt());
                }
            }
            List<Box> boxes = state.has("boxes") ? boxes(state.getAsJsonArray("boxes")) : blockBoxes;
            if (id >= this.states.length) {
                this.states = Arrays.copyOf(this.states, id + 1);
            }
            this.states[id] = new BoarBlockState(block, new SimpleBlockDefinition(name, id, nbt), Map.copyOf(properties), boxes, friction, material);
            if (block == Blocks.AIR) {
                this.airIds.add(id);
                this.airId = id;
            }
        }
    }

    /**
     * Bedrock states as the client has them: true/false become bytes, numbers ints.
     */
    private static NbtMap nbtStates(JsonObject json) {
        NbtMapBuilder builder = NbtMap.builder();
        if (json != null) {
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                JsonPrimitive value = entry.getValue().getAsJsonPrimitive();
                if (value.isBoolean()) {
                    builder.putByte(entry.getKey(), (byte) (value.getAsBoolean() ? 1 : 0));
                } else if (value.isNumber()) {
                    builder.putInt(entry.getKey(), value.getAsInt());
                } else {
                    builder.putString(entry.getKey(), value.getAsString());
                }
            }
        }
        return builder.build();
    }

    // Each box is [minX, minY, minZ, maxX, maxY, maxZ] within the block.
    private static List<Box> boxes(JsonArray json) {
        if (json == null) {
            return List.of();
        }
        List<Box> boxes = new ArrayList<>();
        for (JsonElement element : json) {
            JsonArray b = element.getAsJsonArray();
            boxes.add(new Box(b.get(0).getAsFloat(), b.get(1).getAsFloat(), b.get(2).getAsFloat(),
                    b.get(3).getAsFloat(), b.get(4).getAsFloat(), b.get(5).getAsFloat()));
        }
        return List.copyOf(boxes);
    }
}
