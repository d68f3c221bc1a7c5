/*
 * Hooks Fabric server events so that a village chief attacked by class_1642 attackers turns into a
 * tagged zombie chief instead of dying, and so that some zombie villagers loaded near a village
 * get one of six special roles. ENTITY_LOAD routes each loaded entity to reinforcement or role
 * assignment, AFTER_DAMAGE and ALLOW_DEATH share one per-chief hit counter, and MOB_CONVERSION
 * turns a cured zombie back into a chief, an InVillagerEntity or a villager with the matching
 * profession. Roles survive reloads through entity tags, while the hit counts and the trade
 * bonuses live only in two static maps keyed by entity UUID. initialize must run once before any
 * of this happens.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.registry.ModEntities;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1641;
import net.minecraft.class_1642;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_3852;
import net.minecraft.class_5134;
import net.minecraft.class_6880;

/**
 * Static-only holder: the private constructor blocks instances, and all state sits in the static
 * maps below.
 */
final class VillageChiefZombieSystem {
    /**
     * Tag strings stored on entities; the is*Zombie checks read them back, so renaming one loses
     * the role of entities that already carry the old string.
     */
    private static final String INVILLAGER_STYLE_TAG = "invillagers.ivillager_style";
    private static final String ZOMBIE_CHIEF_TAG = "invillagers.zombie_chief";
    private static final String ZOMBIE_BUILDER_TAG = "invillagers.zombie_builder_mason";
    private static final String ZOMBIE_ACCOUNTANT_TAG = "invillagers.zombie_accountant";
    private static final String ZOMBIE_LUMBERJACK_TAG = "invillagers.zombie_lumberjack";
    private static final String ZOMBIE_MINER_TAG = "invillagers.zombie_miner";
    private static final String ZOMBIE_TERRASSIER_TAG = "invillagers.zombie_terrassier";
    /**
     * The fourth counted class_1642 hit converts the chief; hits one to three only stabilize it.
     */
    private static final int REQUIRED_ZOMBIE_HITS = 4;
    /**
     * Besides this gate, onEntityLoad compares field_6012 against this value.
     */
    private static final int NATURAL_SEARCH_RADIUS = 40;
    /**
     * About 2% of zombie villagers that pass the other load checks get a role.
     */
    private static final float NATURAL_SPECIAL_ZOMBIE_CHANCE = 0.020F;
    /**
     * Cumulative thresholds are 0.14, 0.32, 0.50, 0.67 and 0.84; whatever remains above 0.84
     * (about 0.16) goes to the terrassier role.
     */
    private static final float NATURAL_CHIEF_WEIGHT = 0.14F;
    private static final float NATURAL_BUILDER_WEIGHT = 0.18F;
    private static final float NATURAL_ACCOUNTANT_WEIGHT = 0.18F;
    private static final float NATURAL_LUMBERJACK_WEIGHT = 0.17F;
    private static final float NATURAL_MINER_WEIGHT = 0.17F;
    /**
     * Floor for the attribute base read from field_23716 and target for method_6033 in
     * reinforceChief.
     */
    private static final float CHIEF_TARGET_HEALTH = 40.0F;
    /**
     * Used as the minimum value in stabilizeChief and convertChiefToZombie.
     */
    private static final float CHIEF_MIN_SURVIVAL_HEALTH = 12.0F;
    /**
     * Counts class_1642 hits per chief UUID; entries are removed on conversion or when the entity
     * unloads, so an unloaded chief starts again at zero.
     */
    private static final Map<UUID, Integer> ZOMBIE_HIT_COUNTS = new HashMap<>();
    /**
     * Maps an InVillagerEntity UUID to the player credited with curing it and the time the bonus
     * ends.
     */
    private static final Map<UUID, HealedTradeBonus> HEALED_INVILLAGER_BONUSES = new HashMap<>();

    private VillageChiefZombieSystem() {
    }

    /**
     * Registers every listener; calling it twice would register each listener twice and count each
     * hit twice.
     */
    static void initialize() {
        ServerEntityEvents.ENTITY_LOAD.register(VillageChiefZombieSystem::onEntityLoad);
        // Both unload listeners drop the entity's map entries so the static maps do not keep
        // entries for entities that have left the world.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> ZOMBIE_HIT_COUNTS.remove(entity.method_5667()));
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> HEALED_INVILLAGER_BONUSES.remove(entity.method_5667()));

        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamageTaken, damageTaken, blocked) -> {
            // Only chiefs that really took damage count: blocked hits or a zero damageTaken leave
            // the counter untouched.
            if (!(entity instanceof VillageChiefEntity chief) || blocked || damageTaken <= 0.0F) {
                return;
            }
            if (!isZombieAttack(source)) {
                return;
            }

            // merge starts a missing entry at 1 and adds 1 otherwise; for example entries 1, 2, 3
            // stabilize the chief and the fourth hit reaches 4 and converts it.
            int hits = ZOMBIE_HIT_COUNTS.merge(chief.method_5667(), 1, Integer::sum);
            if (hits >= REQUIRED_ZOMBIE_HITS) {
                convertChiefToZombie(chief, (class_3218) chief.method_73183());
            } else {
                stabilizeChief(chief);
            }
        });

        // Returning false from ALLOW_DEATH cancels the death, so a chief at zero from a class_1642
        // hit is kept alive here.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, damageAmount) -> {
            if (!isZombieAttack(source)) {
                return true;
            }
            if (!(entity instanceof VillageChiefEntity chief)) {
                return true;
            }

            // A chief killed by zombies never dies: it survives until enough hits, then turns into a zombie
            int hits = ZOMBIE_HIT_COUNTS.getOrDefault(chief.method_5667(), 0) + 1;
            if (hits < REQUIRED_ZOMBIE_HITS) {
                ZOMBIE_HIT_COUNTS.put(chief.method_5667(), hits);
                stabilizeChief(chief);
                return false;
            }

            convertChiefToZombie(chief, (class_3218) chief.method_73183());
            // false is returned after conversion too, so the chief is removed by
            // convertChiefToZombie rather than dying normally.
            return false;
        });

        // Only conversions from class_1641 to class_1646 are handled; any other pair of types is
        // ignored.
        ServerLivingEntityEvents.MOB_CONVERSION.register((previous, converted, conversionContext) -> {
            if (!(previous instanceof class_1641 zombieVillager) || !(converted instanceof class_1646 villager)) {
                return;
            }

            // The chief check comes first because getZombieProfessionEntry has no chief case and
            // would return null for it.
            if (isChiefZombie(zombieVillager)) {
                restoreVillageChief(villager, zombieVillager, (class_3218) villager.method_73183());
                return;
            }

            class_6880<class_3852> professionEntry = getZombieProfessionEntry(zombieVillager, (class_3218) villager.method_73183());
            // A null entry means the zombie has none of the special roles, and the conversion
            // result is left as it is.
            if (professionEntry == null) {
                return;
            }

            // The level is at least 1, so a zombie with level 0 yields a villager at level 1.
            int level = Math.max(1, zombieVillager.method_7231().comp_3522());
            villager.method_7195(villager.method_7231()
                    .method_16921(professionEntry)
                    .method_16920(level));
            // The custom name and its visibility flag are copied only when method_16914 reports
            // that the zombie has one.
            if (zombieVillager.method_16914()) {
                villager.method_5665(zombieVillager.method_5797());
                villager.method_5880(zombieVillager.method_5807());
            }

            class_1937 serverWorld = villager.method_73183();
            // A cured zombie with INVILLAGER_STYLE_TAG is replaced again, this time by an
            // InVillagerEntity with the same profession entry and level.
            if (isInVillagerStyle(zombieVillager) && serverWorld instanceof class_3218 world) {
                restoreInVillager(villager, zombieVillager, world, professionEntry, level);
            }
        });
    }

    /**
     * The order of checks matters: a VillageChiefEntity is reinforced, a zombie chief is
     * re-equipped, any zombie already holding a role is left alone, and only the rest may get a
     * new role.
     */
    private static void onEntityLoad(class_1297 entity, class_3218 world) {
        if (entity instanceof VillageChiefEntity chief) {
            reinforceChief(chief);
            return;
        }

        if (entity instanceof class_1641 zombieChief && isChiefZombie(zombieChief)) {
            reinforceZombieChief(zombieChief);
            return;
        }

        if (!(entity instanceof class_1641 zombieVillager)) {
            return;
        }
        // Skipping zombies that already have a role stops a reload from rolling a second role onto
        // them.
        if (isChiefZombie(zombieVillager)
                || isBuilderZombie(zombieVillager)
                || isAccountantZombie(zombieVillager)
                || isLumberjackZombie(zombieVillager)
                || isMinerZombie(zombieVillager)
                || isTerrassierZombie(zombieVillager)) {
            return;
        }
        // Only freshly spawned zombie villagers near a village may get a special role
        if (entity.field_6012 > NATURAL_SEARCH_RADIUS
                || world.method_8409().method_43057() > NATURAL_SPECIAL_ZOMBIE_CHANCE
                || !isVillageArea(world, zombieVillager.method_24515())) {
            return;
        }

        // Where live InVillagerEntity entities outnumber class_1646 entities nearby, no role is
        // given at all, so this caller only ever passes false for invillagerStyle.
        boolean invillagerStyle = shouldUseInVillagerStyle(world, zombieVillager.method_24515());
        if (invillagerStyle) {
            return;
        }

        assignNaturalVillageZombieRole(zombieVillager, world, false);
    }

    /**
     * A hit counts as a zombie attack only when method_5529 of the source is a class_1642
     * instance.
     */
    private static boolean isZombieAttack(class_1282 source) {
        return source.method_5529() instanceof class_1642;
    }

    /**
     * Raises the chief's gear and stats to fixed floors; values already higher are kept, never
     * lowered.
     */
    private static void reinforceChief(VillageChiefEntity chief) {
        // Runs method_5971 on the chief before gear and attributes are adjusted.
        chief.method_5971();
        equipIfMissing(chief, class_1304.field_6169, class_1802.field_8805);
        equipIfMissing(chief, class_1304.field_6174, class_1802.field_8058);
        equipIfMissing(chief, class_1304.field_6172, class_1802.field_8348);
        equipIfMissing(chief, class_1304.field_6166, class_1802.field_8285);
        equipIfMissing(chief, class_1304.field_6171, class_1802.field_8255);

        class_1324 maxHealth = chief.method_5996(class_5134.field_23716);
        // Only the base value is raised: a base of 20 becomes 40, while a base of 50 stays 50.
        if (maxHealth != null && maxHealth.method_6201() < CHIEF_TARGET_HEALTH) {
            maxHealth.method_6192(CHIEF_TARGET_HEALTH);
        }
        class_1324 armor;
        if ((armor = chief.method_5996(class_5134.field_23724)) != null && armor.method_6201() < 8.0) {
            armor.method_6192(8.0);
        }
        class_1324 toughness;
        if ((toughness = chief.method_5996(class_5134.field_23725)) != null && toughness.method_6201() < 3.0) {
            toughness.method_6192(3.0);
        }
        class_1324 knockbackResistance;
        if ((knockbackResistance = chief.method_5996(class_5134.field_23718)) != null
                && knockbackResistance.method_6201() < 0.20) {
            knockbackResistance.method_6192(0.20);
        }
        // The current value is lifted to the smaller of method_6063 and 40, so a chief whose
        // method_6063 is 30 is set to 30, not 40.
        if (chief.method_6032() < Math.min(chief.method_6063(), CHIEF_TARGET_HEALTH)) {
            chief.method_6033(Math.min(chief.method_6063(), CHIEF_TARGET_HEALTH));
        }
    }

    /**
     * Called after each counted hit that is not the converting one, so the chief keeps standing
     * until the fourth hit.
     */
    private static void stabilizeChief(VillageChiefEntity chief) {
        reinforceChief(chief);
        // If the current value is under min(method_6063, 12) it is set to that floor; otherwise
        // method_6025 adds 2.0 on top.
        float targetHealth = Math.min(chief.method_6063(), CHIEF_MIN_SURVIVAL_HEALTH);
        if (chief.method_6032() < targetHealth) {
            chief.method_6033(targetHealth);
        } else {
            chief.method_6025(2.0F);
        }
        // Both status effects are short, 100 and 80, and refreshed on each counted hit.
        chief.method_6092(new class_1293(class_1294.field_5907, 100, 0, false, false, true));
        chief.method_6092(new class_1293(class_1294.field_5924, 80, 0, false, false, true));
    }

    /**
     * Replaces the slot when it is empty or holds a different item; a stack of the same item is
     * kept as it is.
     */
    private static void equipIfMissing(VillageChiefEntity chief, class_1304 slot, class_1792 item) {
        class_1799 equipped = chief.method_6118(slot);
        if (equipped.method_7960() || !Mc26Compat.itemStackIs(equipped, item)) {
            chief.method_5673(slot, new class_1799(item));
        }
    }

    /**
     * Re-applied each time a zombie chief loads, so its gear is restored if it was lost.
     */
    private static void reinforceZombieChief(class_1641 zombieVillager) {
        zombieVillager.method_5971();
        zombieVillager.method_7201(true);
        equipIfMissing(zombieVillager, class_1304.field_6169, class_1802.field_8805);
        equipIfMissing(zombieVillager, class_1304.field_6174, class_1802.field_8058);
        equipIfMissing(zombieVillager, class_1304.field_6172, class_1802.field_8348);
        equipIfMissing(zombieVillager, class_1304.field_6166, class_1802.field_8285);
        equipIfMissing(zombieVillager, class_1304.field_6171, class_1802.field_8255);
    }

    /**
     * Overload for class_1641; it does the same slot check as the chief version.
     */
    private static void equipIfMissing(class_1641 zombieVillager, class_1304 slot, class_1792 item) {
        class_1799 equipped = zombieVillager.method_6118(slot);
        if (equipped.method_7960() || !Mc26Compat.itemStackIs(equipped, item)) {
            zombieVillager.method_5673(slot, new class_1799(item));
        }
    }

    /**
     * Swaps the chief for a zombie at the same place and removes the chief; the counter entry is
     * dropped only when the swap happens.
     */
    private static void convertChiefToZombie(VillageChiefEntity chief, class_3218 world) {
        class_1641 zombie = class_1299.field_6054.method_5883(world, class_3730.field_16468);
        // The zombie is created before the removal check. If the chief is already gone, nothing is
        // spawned and its hit count is left as it was.
        if (zombie == null || chief.method_31481()) {
            return;
        }

        zombie.method_5808(chief.method_23317(), chief.method_23318(), chief.method_23321(), chief.method_36454(), chief.method_36455());
        // For example, a method_6063 of 20 gives 20 × 0.75 = 15; a method_6063 of 12 would give 9,
        // which the floor lifts to 12.
        zombie.method_6033(Math.max(CHIEF_MIN_SURVIVAL_HEALTH, zombie.method_6063() * 0.75F));
        zombie.method_5971();
        zombie.method_7201(true);
        // A custom name is carried over; otherwise the zombie gets the translated zombie chief
        // name.
        if (chief.method_16914()) {
            zombie.method_5665(chief.method_5797());
            zombie.method_5880(chief.method_5807());
        } else {
            zombie.method_5665(class_2561.method_43471("entity.invillagers.zombie_village_chief"));
        }
        // converted is true so makeZombieChief does not overwrite the name set just above.
        makeZombieChief(zombie, world, true);

        // The zombie is fully set up before method_8649 runs; the chief is removed and its count
        // cleared only after that.
        world.method_8649(zombie);
        chief.method_31472();
        ZOMBIE_HIT_COUNTS.remove(chief.method_5667());
    }

    /**
     * Sets the chief profession at level 4, adds the tag and equips the gear; the default name is
     * set only for natural zombies without a name.
     */
    private static void makeZombieChief(class_1641 zombieVillager, class_3218 world, boolean converted) {
        zombieVillager.method_7195(zombieVillager.method_7231()
                .method_16921(ModProfessions.chiefEntry(world.method_30349()))
                .method_16920(4));
        zombieVillager.method_5780(ZOMBIE_CHIEF_TAG);
        reinforceZombieChief(zombieVillager);
        if (!converted && !zombieVillager.method_16914()) {
            zombieVillager.method_5665(class_2561.method_43471("entity.invillagers.zombie_village_chief"));
        }
    }

    /**
     * The level is raised to at least 2 and never lowered: level 1 becomes 2, level 3 stays 3.
     */
    private static void makeBuilderZombie(class_1641 zombieVillager, class_3218 world, boolean converted) {
        zombieVillager.method_7195(zombieVillager.method_7231()
                .method_16921(ModProfessions.builderEntry(world.method_30349()))
                .method_16920(Math.max(2, zombieVillager.method_7231().comp_3522())));
        zombieVillager.method_5780(ZOMBIE_BUILDER_TAG);
        if (!converted && !zombieVillager.method_16914()) {
            // Natural zombies with this role get the standard zombie villager name key, so they
            // show that name rather than a role name.
            zombieVillager.method_5665(class_2561.method_43471("entity.minecraft.zombie_villager"));
        }
    }

    private static void makeAccountantZombie(class_1641 zombieVillager, class_3218 world, boolean converted) {
        zombieVillager.method_7195(zombieVillager.method_7231()
                .method_16921(ModProfessions.accountantEntry(world.method_30349()))
                .method_16920(Math.max(2, zombieVillager.method_7231().comp_3522())));
        zombieVillager.method_5780(ZOMBIE_ACCOUNTANT_TAG);
        if (!converted && !zombieVillager.method_16914()) {
            zombieVillager.method_5665(class_2561.method_43471("entity.minecraft.zombie_villager"));
        }
    }

    private static void makeLumberjackZombie(class_1641 zombieVillager, class_3218 world, boolean converted) {
        zombieVillager.method_7195(zombieVillager.method_7231()
                .method_16921(ProfessionCompat.lumberjackEntry(world.method_30349()))
                .method_16920(Math.max(2, zombieVillager.method_7231().comp_3522())));
        zombieVillager.method_5780(ZOMBIE_LUMBERJACK_TAG);
        if (!converted && !zombieVillager.method_16914()) {
            zombieVillager.method_5665(class_2561.method_43471("entity.minecraft.zombie_villager"));
        }
    }

    private static void makeMinerZombie(class_1641 zombieVillager, class_3218 world, boolean converted) {
        zombieVillager.method_7195(zombieVillager.method_7231()
                .method_16921(ProfessionCompat.minerEntry(world.method_30349()))
                .method_16920(Math.max(2, zombieVillager.method_7231().comp_3522())));
        zombieVillager.method_5780(ZOMBIE_MINER_TAG);
        if (!converted && !zombieVillager.method_16914()) {
            zombieVillager.method_5665(class_2561.method_43471("entity.minecraft.zombie_villager"));
        }
    }

    private static void makeTerrassierZombie(class_1641 zombieVillager, class_3218 world, boolean converted) {
        zombieVillager.method_7195(zombieVillager.method_7231()
                .method_16921(ProfessionCompat.terrassierEntry(world.method_30349()))
                .method_16920(Math.max(2, zombieVillager.method_7231().comp_3522())));
        zombieVillager.method_5780(ZOMBIE_TERRASSIER_TAG);
        if (!converted && !zombieVillager.method_16914()) {
            zombieVillager.method_5665(class_2561.method_43471("entity.minecraft.zombie_villager"));
        }
    }

    /**
     * Picks the role from one roll in [0, 1); for example a roll of 0.40 is not under 0.14 or 0.32
     * but is under 0.50, so the zombie becomes an accountant.
     */
    private static void assignNaturalVillageZombieRole(class_1641 zombieVillager, class_3218 world, boolean invillagerStyle) {
        if (invillagerStyle) {
            zombieVillager.method_5780(INVILLAGER_STYLE_TAG);
        }
        // Weighted pick over cumulative thresholds; the remainder becomes a terrassier
        float roll = world.method_8409().method_43057();
        if (roll < NATURAL_CHIEF_WEIGHT) {
            makeZombieChief(zombieVillager, world, false);
            return;
        }
        if (roll < NATURAL_CHIEF_WEIGHT + NATURAL_BUILDER_WEIGHT) {
            makeBuilderZombie(zombieVillager, world, false);
            return;
        }
        if (roll < NATURAL_CHIEF_WEIGHT + NATURAL_BUILDER_WEIGHT + NATURAL_ACCOUNTANT_WEIGHT) {
            makeAccountantZombie(zombieVillager, world, false);
            return;
        }
        if (roll < NATURAL_CHIEF_WEIGHT + NATURAL_BUILDER_WEIGHT + NATURAL_ACCOUNTANT_WEIGHT + NATURAL_LUMBERJACK_WEIGHT) {
            makeLumberjackZombie(zombieVillager, world, false);
            return;
        }
        if (roll < NATURAL_CHIEF_WEIGHT + NATURAL_BUILDER_WEIGHT + NATURAL_ACCOUNTANT_WEIGHT + NATURAL_LUMBERJACK_WEIGHT + NATURAL_MINER_WEIGHT) {
            makeMinerZombie(zombieVillager, world, false);
            return;
        }

        // Rolls of 0.84 or more end here.
        makeTerrassierZombie(zombieVillager, world, false);
    }

    /**
     * Each role check accepts either the tag or a matching profession, so a zombie that already
     * has the chief profession counts even without the tag.
     */
    private static boolean isChiefZombie(class_1641 zombieVillager) {
        return zombieVillager.method_5752().contains(ZOMBIE_CHIEF_TAG) || zombieVillager.method_7231().comp_3521().comp_349() == ModProfessions.VILLAGE_CHIEF;
    }

    private static boolean isBuilderZombie(class_1641 zombieVillager) {
        return zombieVillager.method_5752().contains(ZOMBIE_BUILDER_TAG) || zombieVillager.method_7231().comp_3521().comp_349() == ModProfessions.BUILDER_MASON;
    }

    private static boolean isAccountantZombie(class_1641 zombieVillager) {
        return zombieVillager.method_5752().contains(ZOMBIE_ACCOUNTANT_TAG) || zombieVillager.method_7231().comp_3521().comp_349() == ModProfessions.ACCOUNTANT;
    }

    private static boolean isLumberjackZombie(class_1641 zombieVillager) {
        return zombieVillager.method_5752().contains(ZOMBIE_LUMBERJACK_TAG) || ProfessionCompat.isLumberjack(zombieVillager.method_7231().comp_3521());
    }

    private static boolean isMinerZombie(class_1641 zombieVillager) {
        return zombieVillager.method_5752().contains(ZOMBIE_MINER_TAG) || ProfessionCompat.isMiner(zombieVillager.method_7231().comp_3521());
    }

    private static boolean isTerrassierZombie(class_1641 zombieVillager) {
        return zombieVillager.method_5752().contains(ZOMBIE_TERRASSIER_TAG) || ProfessionCompat.isTerrassier(zombieVillager.method_7231().comp_3521());
    }

    private static boolean isInVillagerStyle(class_1641 zombieVillager) {
        return zombieVillager.method_5752().contains(INVILLAGER_STYLE_TAG);
    }

    /**
     * A strict comparison inside a box grown 30, 12, 30 around the origin block: 3
     * InVillagerEntity to 2 class_1646 returns true, a 2–2 tie returns false.
     */
    private static boolean shouldUseInVillagerStyle(class_3218 world, class_2338 origin) {
        class_238 box = new class_238(origin).method_1009(30.0, 12.0, 30.0);
        int invCount = world.method_8390(InVillagerEntity.class, box, class_1309::method_5805).size();
        int villagerCount = world.method_8390(class_1646.class, box, class_1309::method_5805).size();
        return invCount > villagerCount;
    }

    /**
     * Checks roles in a fixed order and returns the first match; the chief role is handled earlier
     * by the conversion listener and has no case here.
     */
    private static class_6880<class_3852> getZombieProfessionEntry(class_1641 zombieVillager, class_3218 world) {
        if (isBuilderZombie(zombieVillager)) {
            return ModProfessions.builderEntry(world.method_30349());
        }
        if (isAccountantZombie(zombieVillager)) {
            return ModProfessions.accountantEntry(world.method_30349());
        }
        if (isLumberjackZombie(zombieVillager)) {
            return ProfessionCompat.lumberjackEntry(world.method_30349());
        }
        if (isMinerZombie(zombieVillager)) {
            return ProfessionCompat.minerEntry(world.method_30349());
        }
        if (isTerrassierZombie(zombieVillager)) {
            return ProfessionCompat.terrassierEntry(world.method_30349());
        }
        return null;
    }

    /**
     * Replaces the cured villager with a new VillageChiefEntity at the same position.
     */
    private static void restoreVillageChief(class_1646 curedVillager, class_1641 zombieVillager, class_3218 world) {
        VillageChiefEntity chief = ModEntities.VILLAGE_CHIEF.method_5883(world, class_3730.field_16468);
        // If the chief cannot be created, the cured villager is kept and given the chief
        // profession at level 4.
        if (chief == null) {
            curedVillager.method_7195(curedVillager.method_7231()
                    .method_16921(ModProfessions.chiefEntry(world.method_30349()))
                    .method_16920(4));
            return;
        }

        chief.method_5808(curedVillager.method_23317(), curedVillager.method_23318(), curedVillager.method_23321(), curedVillager.method_36454(), curedVillager.method_36455());
        chief.method_5971();
        if (zombieVillager.method_16914()) {
            chief.method_5665(zombieVillager.method_5797());
            chief.method_5880(zombieVillager.method_5807());
        }
        // reinforceChief runs before method_8649, so the chief has its gear and stat floors when
        // it is added to the world.
        reinforceChief(chief);
        world.method_8649(chief);
        curedVillager.method_31472();
    }

    /**
     * Replaces the cured villager with an InVillagerEntity that keeps the profession entry and
     * level already worked out by the caller.
     */
    private static void restoreInVillager(class_1646 curedVillager, class_1641 zombieVillager, class_3218 world,
            class_6880<class_3852> professionEntry, int level) {
        InVillagerEntity inVillager = ModEntities.IN_VILLAGER.method_5883(world, class_3730.field_16468);
        // When creation fails the cured villager stays and keeps the profession the caller set on
        // it.
        if (inVillager == null) {
            return;
        }

        inVillager.method_5808(curedVillager.method_23317(), curedVillager.method_23318(), curedVillager.method_23321(), curedVillager.method_36454(), curedVillager.method_36455());
        inVillager.method_5971();
        inVillager.method_7195(inVillager.method_7231()
                .method_16921(professionEntry)
                .method_16920(level));
        if (zombieVillager.method_16914()) {
            inVillager.method_5665(zombieVillager.method_5797());
            inVillager.method_5880(zombieVillager.method_5807());
        }
        // The nearest player is credited with the cure and gets a trade bonus for two in-game days
        findNearestPlayer(world, curedVillager.method_24515()).ifPresent(player ->
                HEALED_INVILLAGER_BONUSES.put(inVillager.method_5667(), new HealedTradeBonus(player.method_5667(), world.method_8510() + 24_000L * 2L))
        );
        world.method_8649(inVillager);
        curedVillager.method_31472();
    }

    /**
     * Returns 5 only while the bonus is unexpired and the asking player is the one credited;
     * otherwise it returns 0.
     */
    static int getHealedTradeBonus(InVillagerEntity trader, class_3222 player, class_3218 world) {
        HealedTradeBonus bonus = HEALED_INVILLAGER_BONUSES.get(trader.method_5667());
        if (bonus == null) {
            return 0;
        }
        // The end time itself is still valid: a bonus ending at 49000 pays at 49000 and is dropped
        // at 49001.
        if (bonus.expiresAt() < world.method_8510() || !bonus.playerUuid().equals(player.method_5667())) {
            // Only expired entries are removed; a different player asking leaves the entry for the
            // credited player.
            if (bonus.expiresAt() < world.method_8510()) {
                HEALED_INVILLAGER_BONUSES.remove(trader.method_5667());
            }
            return 0;
        }
        return 5;
    }

    /**
     * Keeps players whose method_5649 value from the block centre (coordinates plus 0.5) is at
     * most 64.0 and returns the one with the smallest value; it is empty if no player qualifies.
     */
    private static Optional<class_3222> findNearestPlayer(class_3218 world, class_2338 pos) {
        return world.method_18456().stream()
                .filter(player -> player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) <= 64.0)
                .min((left, right) -> Double.compare(
                        left.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5),
                        right.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5)
                ));
    }

    /**
     * An area counts as a village if a field_16332 block lies within 40, 6, 40 of the origin, or
     * if either entity count in the box reaches 4.
     */
    private static boolean isVillageArea(class_3218 world, class_2338 origin) {
        // The block scan returns on the first match, so the entity queries run only when no such
        // block is found.
        for (class_2338 pos : class_2338.method_25996(origin, 40, 6, 40)) {
            if (Mc26Compat.blockStateIs(world.method_8320(pos), class_2246.field_16332)) {
                return true;
            }
        }

        class_238 box = new class_238(origin).method_1009(30.0, 12.0, 30.0);
        List<class_1646> villagers = world.method_8390(class_1646.class, box, class_1309::method_5805);
        // The two types are counted separately: 3 class_1646 plus 3 InVillagerEntity is not
        // enough, but 4 of either type is.
        if (villagers.size() >= 4) {
            return true;
        }
        List<InVillagerEntity> inVillagers = world.method_8390(InVillagerEntity.class, box, class_1309::method_5805);
        return inVillagers.size() >= 4;
    }

    /**
     * Player UUID and end time of one healed-trade bonus; the end time is compared against
     * method_8510.
     */
    private record HealedTradeBonus(UUID playerUuid, long expiresAt) {
    }
}
