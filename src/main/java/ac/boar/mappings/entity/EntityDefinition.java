package ac.boar.mappings.entity;

// Placeholder until the entity issue lands.
public record EntityDefinition(String identifier, float width, float height, float offset) {
}
