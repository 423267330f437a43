package ac.boar.mappings.entity;

// Placeholder until the entity issue lands.
public enum EntityType {
    OTHER
}
