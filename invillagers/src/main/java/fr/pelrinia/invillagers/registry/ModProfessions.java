/*
 * Registers six villager professions and three new point-of-interest types, and exposes their
 * registry keys and a lookup for each profession's registry entry. Every registration happens in a
 * static field initializer, and these run in textual order when the class is first initialized.
 * That order makes each point-of-interest type exist before the profession whose predicates name
 * its key. The accountant borrows an existing point-of-interest type, while terrassier and village
 * chief have no job site at all. Callers trigger initialization through register(), then later
 * resolve entries through the *Entry methods against a live registry manager.
 */
package fr.pelrinia.invillagers.registry;

import com.google.common.collect.ImmutableSet;

import fr.pelrinia.invillagers.patch.PatchBlocks;

import net.fabricmc.fabric.api.object.builder.v1.world.poi.PointOfInterestHelper;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import net.minecraft.class_3852;
import net.minecraft.class_4158;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_6880;
import net.minecraft.class_7477;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModProfessions {
    private static final Logger LOGGER = LoggerFactory.getLogger("invillagers");

    /**
     * All six identifiers share the invillagers namespace, and each one names both the profession
     * and, where there is one, its point-of-interest type. BUILDER_ID's path is builder_mason, so
     * the builder's keys and translation string use that name rather than "builder".
     */
    public static final class_2960 BUILDER_ID = class_2960.method_60655("invillagers", "builder_mason");
    public static final class_2960 ACCOUNTANT_ID = class_2960.method_60655("invillagers", "accountant");
    public static final class_2960 LUMBERJACK_ID = class_2960.method_60655("invillagers", "lumberjack");
    public static final class_2960 MINER_ID = class_2960.method_60655("invillagers", "miner");
    public static final class_2960 TERRASSIER_ID = class_2960.method_60655("invillagers", "terrassier");
    public static final class_2960 CHIEF_ID = class_2960.method_60655("invillagers", "village_chief");

    /**
     * Point-of-interest keys are built from the same identifiers that are passed to
     * PointOfInterestHelper below, which is what lets the profession predicates match the
     * registered types.
     */
    public static final class_5321<class_4158> BUILDER_POI_KEY =
            class_5321.method_29179(class_7924.field_41212, BUILDER_ID);
    // The accountant reuses a vanilla point of interest instead of registering its own.
    public static final class_5321<class_4158> ACCOUNTANT_POI_KEY =
            class_7477.field_39295;
    public static final class_5321<class_4158> LUMBERJACK_POI_KEY =
            class_5321.method_29179(class_7924.field_41212, LUMBERJACK_ID);
    public static final class_5321<class_4158> MINER_POI_KEY =
            class_5321.method_29179(class_7924.field_41212, MINER_ID);

    /**
     * Profession keys mirror the identifiers used in the profession registrations further down,
     * and the *Entry lookups rely on that match to find each entry.
     */
    public static final class_5321<class_3852> BUILDER_PROFESSION_KEY =
            class_5321.method_29179(class_7924.field_41234, BUILDER_ID);
    public static final class_5321<class_3852> ACCOUNTANT_PROFESSION_KEY =
            class_5321.method_29179(class_7924.field_41234, ACCOUNTANT_ID);
    public static final class_5321<class_3852> LUMBERJACK_PROFESSION_KEY =
            class_5321.method_29179(class_7924.field_41234, LUMBERJACK_ID);
    public static final class_5321<class_3852> MINER_PROFESSION_KEY =
            class_5321.method_29179(class_7924.field_41234, MINER_ID);
    public static final class_5321<class_3852> TERRASSIER_PROFESSION_KEY =
            class_5321.method_29179(class_7924.field_41234, TERRASSIER_ID);
    public static final class_5321<class_3852> VILLAGE_CHIEF_PROFESSION_KEY =
            class_5321.method_29179(class_7924.field_41234, CHIEF_ID);

    /**
     * PointOfInterestHelper.register takes the identifier, a ticket count, a search distance and
     * the workstation blocks. With a ticket count of 1, each builder table can be claimed by one
     * villager at a time.
     */
    public static final class_4158 BUILDER_POI = PointOfInterestHelper.register(
            BUILDER_ID,
            1,
            1,
            new class_2248[]{ModBlocks.BUILDER_TABLE}
    );

    /**
     * Finds the type that claims the default state of class_2246.field_16332 instead of
     * registering one. If the lookup is empty, the exception aborts initialization of the whole
     * class, so none of the professions below gets registered.
     */
    public static final class_4158 ACCOUNTANT_POI = class_7477.method_43989(
            class_2246.field_16332.method_9564()
    ).orElseThrow(() -> new IllegalStateException("Vanilla bell POI type is unavailable")).comp_349();

    /**
     * Uses the same single-ticket, distance-1 settings as the builder, but the workstation comes
     * from PatchBlocks rather than ModBlocks, so reading it here initializes that class if it was
     * not already.
     */
    public static final class_4158 LUMBERJACK_POI = PointOfInterestHelper.register(
            LUMBERJACK_ID,
            1,
            1,
            new class_2248[]{PatchBlocks.LUMBERJACK_WORKSTATION}
    );

    public static final class_4158 MINER_POI = PointOfInterestHelper.register(
            MINER_ID,
            1,
            1,
            new class_2248[]{PatchBlocks.MINER_WORKSTATION}
    );

    /**
     * Both predicates accept only holders whose key equals BUILDER_POI_KEY, so the same table
     * serves both to keep the job and to acquire it. The two empty sets leave the profession's
     * remaining item and block sets empty.
     */
    public static final class_3852 BUILDER_MASON = class_2378.method_10230(
            class_7923.field_41195,
            BUILDER_ID,
            new class_3852(
                    class_2561.method_43471("profession.invillagers.builder_mason"),
                    entry -> entry.method_40225(BUILDER_POI_KEY),
                    entry -> entry.method_40225(BUILDER_POI_KEY),
                    ImmutableSet.of(),
                    ImmutableSet.of(),
                    class_3417.field_20678
            )
    );

    /**
     * Matches on ACCOUNTANT_POI_KEY, the borrowed key, so accountants look for the blocks of that
     * existing type rather than a block added by this mod.
     */
    public static final class_3852 ACCOUNTANT = class_2378.method_10230(
            class_7923.field_41195,
            ACCOUNTANT_ID,
            new class_3852(
                    class_2561.method_43471("profession.invillagers.accountant"),
                    entry -> entry.method_40225(ACCOUNTANT_POI_KEY),
                    entry -> entry.method_40225(ACCOUNTANT_POI_KEY),
                    ImmutableSet.of(),
                    ImmutableSet.of(),
                    class_3417.field_20677
            )
    );

    public static final class_3852 LUMBERJACK = class_2378.method_10230(
            class_7923.field_41195,
            LUMBERJACK_ID,
            new class_3852(
                    class_2561.method_43471("profession.invillagers.lumberjack"),
                    entry -> entry.method_40225(LUMBERJACK_POI_KEY),
                    entry -> entry.method_40225(LUMBERJACK_POI_KEY),
                    ImmutableSet.of(),
                    ImmutableSet.of(),
                    class_3417.field_20675
            )
    );

    public static final class_3852 MINER = class_2378.method_10230(
            class_7923.field_41195,
            MINER_ID,
            new class_3852(
                    class_2561.method_43471("profession.invillagers.miner"),
                    entry -> entry.method_40225(MINER_POI_KEY),
                    entry -> entry.method_40225(MINER_POI_KEY),
                    ImmutableSet.of(),
                    ImmutableSet.of(),
                    class_3417.field_20680
            )
    );

    /**
     * Both predicates return false for every holder, so no point of interest ever grants or keeps
     * this profession.
     */
    public static final class_3852 TERRASSIER = class_2378.method_10230(
            class_7923.field_41195,
            TERRASSIER_ID,
            new class_3852(
                    class_2561.method_43471("profession.invillagers.terrassier"),
                    entry -> false,
                    entry -> false,
                    ImmutableSet.of(),
                    ImmutableSet.of(),
                    class_3417.field_20678
            )
    );

    /**
     * Uses the same always-false predicates as TERRASSIER, so a chief has no job site either.
     */
    public static final class_3852 VILLAGE_CHIEF = class_2378.method_10230(
            class_7923.field_41195,
            CHIEF_ID,
            new class_3852(
                    class_2561.method_43471("profession.invillagers.village_chief"),
                    entry -> false,
                    entry -> false,
                    ImmutableSet.of(),
                    ImmutableSet.of(),
                    class_3417.field_20680
            )
    );

    /**
     * Kept private and empty because the class only carries static registrations and helpers.
     */
    private ModProfessions() {
    }

    /**
     * Fetches the profession registry from the given manager, then the entry named by the
     * profession key's identifier. It throws when that entry is missing, for example if this class
     * has not yet registered its professions.
     */
    public static class_6880<class_3852> builderEntry(class_5455 registryManager) {
        return registryManager.method_30530(class_7924.field_41234)
                .method_10223(BUILDER_PROFESSION_KEY.method_29177())
                .orElseThrow();
    }

    public static class_6880<class_3852> accountantEntry(class_5455 registryManager) {
        return registryManager.method_30530(class_7924.field_41234)
                .method_10223(ACCOUNTANT_PROFESSION_KEY.method_29177())
                .orElseThrow();
    }

    public static class_6880<class_3852> lumberjackEntry(class_5455 registryManager) {
        return registryManager.method_30530(class_7924.field_41234)
                .method_10223(LUMBERJACK_PROFESSION_KEY.method_29177())
                .orElseThrow();
    }

    public static class_6880<class_3852> minerEntry(class_5455 registryManager) {
        return registryManager.method_30530(class_7924.field_41234)
                .method_10223(MINER_PROFESSION_KEY.method_29177())
                .orElseThrow();
    }

    /**
     * Still returns a holder even though this profession has no workstation, since the lookup goes
     * by identifier alone.
     */
    public static class_6880<class_3852> terrassierEntry(class_5455 registryManager) {
        return registryManager.method_30530(class_7924.field_41234)
                .method_10223(TERRASSIER_PROFESSION_KEY.method_29177())
                .orElseThrow();
    }

    public static class_6880<class_3852> chiefEntry(class_5455 registryManager) {
        return registryManager.method_30530(class_7924.field_41234)
                .method_10223(VILLAGE_CHIEF_PROFESSION_KEY.method_29177())
                .orElseThrow();
    }

    /**
     * Only logs, but calling any static method forces class initialization, and that is what runs
     * every registration above. Further calls just log again, because a class is initialized only
     * once.
     */
    public static void register() {
        LOGGER.info(
                "Registered custom professions: {}, {}, {}, {}, {}, {}",
                BUILDER_ID,
                ACCOUNTANT_ID,
                LUMBERJACK_ID,
                MINER_ID,
                TERRASSIER_ID,
                CHIEF_ID
        );
    }
}
