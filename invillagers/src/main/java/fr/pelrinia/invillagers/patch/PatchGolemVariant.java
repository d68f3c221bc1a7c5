/*
 * Per-variant golem data: a short id, maximum health, attack damage, movement speed, heal item,
 * drop item, village weight and minimum village population. PatchGolemEntity.createAttributes
 * reads the three stats, PatchGolemEntity reads the heal and drop items, and the id builds
 * registry paths and the texture path.
 */
package fr.pelrinia.invillagers.patch;

public enum PatchGolemVariant {
    /**
     * Arguments follow the constructor's order. In every constant the heal item and drop item are
     * the same item. EMERALD's minimum village population is 0, and ZOMBIE's is Integer.MAX_VALUE.
     */
    GOLD("gold", 90.0, 15.0, 0.33, net.minecraft.class_1802.field_8695, net.minecraft.class_1802.field_8695, 5, 10),
    EMERALD("emerald", 125.0, 14.0, 0.25, net.minecraft.class_1802.field_8687, net.minecraft.class_1802.field_8687, 3, 0),
    DIAMOND("diamond", 180.0, 22.0, 0.25, net.minecraft.class_1802.field_8477, net.minecraft.class_1802.field_8477, 3, 10),
    NETHERITE("netherite", 240.0, 28.0, 0.22, net.minecraft.class_1802.field_22020, net.minecraft.class_1802.field_22020, 1, 10),
    ZOMBIE("zombie", 100.0, 13.0, 0.24, net.minecraft.class_1802.field_8511, net.minecraft.class_1802.field_8511, 2, Integer.MAX_VALUE);

    private final String id;
    private final double maxHealth;
    private final double attackDamage;
    private final double movementSpeed;
    private final net.minecraft.class_1792 healItem;
    private final net.minecraft.class_1792 dropItem;
    private final int villageWeight;
    private final int minimumVillagePopulation;

    PatchGolemVariant(
            String id,
            double maxHealth,
            double attackDamage,
            double movementSpeed,
            net.minecraft.class_1792 healItem,
            net.minecraft.class_1792 dropItem,
            int villageWeight,
            int minimumVillagePopulation
    ) {
        this.id = id;
        this.maxHealth = maxHealth;
        this.attackDamage = attackDamage;
        this.movementSpeed = movementSpeed;
        this.healItem = healItem;
        this.dropItem = dropItem;
        this.villageWeight = villageWeight;
        this.minimumVillagePopulation = minimumVillagePopulation;
    }

    public String id() {
        return this.id;
    }

    double maxHealth() {
        return this.maxHealth;
    }

    double attackDamage() {
        return this.attackDamage;
    }

    double movementSpeed() {
        return this.movementSpeed;
    }

    net.minecraft.class_1792 healItem() {
        return this.healItem;
    }

    net.minecraft.class_1792 dropItem() {
        return this.dropItem;
    }

    int villageWeight() {
        return this.villageWeight;
    }

    int minimumVillagePopulation() {
        return this.minimumVillagePopulation;
    }

    /**
     * True only for EMERALD, the variant that runs healVillageAllies in PatchGolemEntity.
     */
    public boolean healer() {
        return this == EMERALD;
    }

    /**
     * GOLD gives "invillagers:textures/entity/gold_golem.png".
     */
    public net.minecraft.class_2960 texture() {
        return net.minecraft.class_2960.method_60655("invillagers", "textures/entity/" + this.id + "_golem.png");
    }

    /**
     * Registry path used by PatchGolemEntities.register: NETHERITE gives "netherite_golem".
     */
    public String entityId() {
        return this.id + "_golem";
    }

    /**
     * NETHERITE gives "netherite_golem_spawn_egg".
     */
    public String spawnEggId() {
        return this.id + "_golem_spawn_egg";
    }
}
