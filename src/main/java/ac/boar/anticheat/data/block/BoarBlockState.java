package ac.boar.anticheat.data.block;

import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.util.math.Box;
import ac.boar.mappings.block.Block;
import ac.boar.mappings.block.Blocks;
import ac.boar.mappings.block.HorseJumpMaterial;
import ac.boar.mappings.block.Properties;
import ac.boar.mappings.block.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.definitions.BlockDefinition;
import org.cloudburstmc.protocol.bedrock.data.definitions.SimpleBlockDefinition;

/**
 * One block state of the palette: its block, properties, collision boxes (relative to the block's
 * corner), friction and horse jump material. A state whose runtime id is not in the palette has no
 * block and no definition.
 */
public final class BoarBlockState {
    private final Block block;
    private final SimpleBlockDefinition definition;
    private final Map<Property<?>, Object> properties;
    private final List<Box> collisionBoxes;
    private final float friction;
    private final HorseJumpMaterial horseJumpMaterial;

    public BoarBlockState(Block block, SimpleBlockDefinition definition, Map<Property<?>, Object> properties,
                          List<Box> collisionBoxes, float friction, HorseJumpMaterial horseJumpMaterial) {
        this.block = block;
        this.definition = definition;
        this.properties = properties;
        this.collisionBoxes = collisionBoxes;
        this.friction = friction;
        this.horseJumpMaterial = horseJumpMaterial;
    }

    public Block block() {
        return this.block;
    }

    public boolean is(Block block) {
        return this.block == block;
    }

    public boolean isAir() {
        return this.block == Blocks.AIR;
    }

    public boolean has(Property<?> property) {
        return this.properties.containsKey(property);
    }

    /**
     * Throws IllegalArgumentException when the state lacks the property.
     */
    public <T> T get(Property<T> property) {
        Object value = this.properties.get(property);
        if (value == null) {
            throw new IllegalArgumentException(this.block + " has no property " + property.name());
        }
        return property.type().cast(value);
    }

    public float getFriction() {
        return this.friction;
    }

    public HorseJumpMaterial horseJumpMaterial() {
        return this.horseJumpMaterial;
    }

    public List<Box> getCollisionBoxes() {
        return this.collisionBoxes;
    }

    /**
     * The collision boxes in world coordinates for the block at pos. The shapes of the palette do
     * not depend on the entity, so entityBox and the flag are not read.
     */
    public List<Box> findCollision(BoarPlayer player, Vector3i pos, Box entityBox, boolean flag) {
        if (this.collisionBoxes.isEmpty()) {
            return List.of();
        }
        List<Box> boxes = new ArrayList<>(this.collisionBoxes.size());
        for (Box box : this.collisionBoxes) {
            boxes.add(box.offset(pos.getX(), pos.getY(), pos.getZ()));
        }
        return boxes;
    }

    /**
     * The Bedrock identifier and states the client knows this state by; null when unmapped.
     */
    public BlockDefinition definition(BoarPlayer player) {
        return this.definition;
    }

    public boolean isWaterlogged() {
        return Boolean.TRUE.equals(this.properties.get(Properties.WATERLOGGED));
    }

    @Override
    public String toString() {
        return this.definition == null ? "unmapped" : this.definition.getIdentifier() + this.definition.getState().getCompound("states");
    }
}
