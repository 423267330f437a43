package ac.boar.mappings.entity;

/**
 * What the program knows of an entity kind: its Bedrock identifier, its size when the entity data
 * names none, and the Y offset between its position and its actor origin.
 */
public record EntityDefinition(String identifier, float width, float height, float offset) {
}
