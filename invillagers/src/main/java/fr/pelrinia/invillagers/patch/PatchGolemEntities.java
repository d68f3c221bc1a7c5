/*
 * Creates and registers the gold, emerald, netherite and zombie golem entity types when the class
 * loads. It maps all five PatchGolemVariant values to a type, taking ModEntities.DIAMOND_GOLEM for
 * the diamond variant. register() then attaches attributes built from each variant to every type
 * except the diamond one. It also adds a natural spawn entry for zombie golems in overworld
 * biomes. forVariant and allTypes expose the lookup and the four types defined here.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.registry.ModEntities;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class PatchGolemEntities {
    public static final net.minecraft.class_1299<GoldGolemEntity> GOLD_GOLEM = register(
            PatchGolemVariant.GOLD,
            GoldGolemEntity::new
    );
    public static final net.minecraft.class_1299<EmeraldGolemEntity> EMERALD_GOLEM = register(
            PatchGolemVariant.EMERALD,
            EmeraldGolemEntity::new
    );
    public static final net.minecraft.class_1299<NetheriteGolemEntity> NETHERITE_GOLEM = register(
            PatchGolemVariant.NETHERITE,
            NetheriteGolemEntity::new
    );
    public static final net.minecraft.class_1299<ZombieGolemEntity> ZOMBIE_GOLEM = register(
            PatchGolemVariant.ZOMBIE,
            ZombieGolemEntity::new
    );

    /**
     * Filled by the static block below, which runs after the four fields above in source order, so
     * after class loading each variant has a non-null entry.
     */
    private static final Map<PatchGolemVariant, net.minecraft.class_1299<? extends net.minecraft.class_1439>> BY_VARIANT =
            new EnumMap<>(PatchGolemVariant.class);

    static {
        BY_VARIANT.put(PatchGolemVariant.GOLD, GOLD_GOLEM);
        BY_VARIANT.put(PatchGolemVariant.EMERALD, EMERALD_GOLEM);
        BY_VARIANT.put(PatchGolemVariant.DIAMOND, ModEntities.DIAMOND_GOLEM);
        BY_VARIANT.put(PatchGolemVariant.NETHERITE, NETHERITE_GOLEM);
        BY_VARIANT.put(PatchGolemVariant.ZOMBIE, ZOMBIE_GOLEM);
    }

    /**
     * Makes register() a one-time operation; repeated calls return at once.
     */
    private static boolean registered;

    private PatchGolemEntities() {
    }

    static void register() {
        if (registered) {
            return;
        }
        registered = true;
        for (PatchGolemVariant variant : PatchGolemVariant.values()) {
            // The diamond type comes from ModEntities rather than this class, so this loop gives
            // it no attributes.
            if (variant == PatchGolemVariant.DIAMOND) {
                continue;
            }
            net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry.register(
                    BY_VARIANT.get(variant),
                    PatchGolemEntity.createAttributes(variant)
            );
        }
        // Zombie golems spawn in any overworld biome with weight 12 and groups of exactly one, the
        // minimum and maximum both being 1. They use category field_6302, the same category the
        // factory below gives the zombie type.
        net.fabricmc.fabric.api.biome.v1.BiomeModifications.addSpawn(
                net.fabricmc.fabric.api.biome.v1.BiomeSelectors.foundInOverworld(),
                net.minecraft.class_1311.field_6302,
                ZOMBIE_GOLEM,
                12,
                1,
                1
        );
    }

    static net.minecraft.class_1299<? extends net.minecraft.class_1439> forVariant(PatchGolemVariant variant) {
        return BY_VARIANT.get(variant);
    }

    /**
     * Holds only the four types created here, unlike forVariant, which also covers DIAMOND. The
     * list returned by List.of cannot be modified.
     */
    public static Collection<net.minecraft.class_1299<? extends PatchGolemEntity>> allTypes() {
        return List.of(GOLD_GOLEM, EMERALD_GOLEM, NETHERITE_GOLEM, ZOMBIE_GOLEM);
    }

    /**
     * Runs from the static field initializers, so each type is built and registered when the class
     * first loads. The id is "invillagers:" plus entityId(): GOLD gives "invillagers:gold_golem".
     * Every type gets dimensions 1.4 by 2.9 and method_27299(10).
     */
    private static <T extends PatchGolemEntity> net.minecraft.class_1299<T> register(
            PatchGolemVariant variant,
            net.minecraft.class_1299.class_4049<T> factory
    ) {
        var id = net.minecraft.class_2960.method_60655("invillagers", variant.entityId());
        var key = net.minecraft.class_5321.method_29179(net.minecraft.class_7924.field_41266, id);
        // Only ZOMBIE uses field_6302; the other variants use field_17715.
        var category = variant == PatchGolemVariant.ZOMBIE
                ? net.minecraft.class_1311.field_6302
                : net.minecraft.class_1311.field_17715;
        var type = net.minecraft.class_1299.class_1300.method_5903(factory, category)
                .method_17687(1.4F, 2.9F)
                .method_27299(10)
                .method_5905(key);
        return net.minecraft.class_2378.method_10230(net.minecraft.class_7923.field_41177, id, type);
    }
}
