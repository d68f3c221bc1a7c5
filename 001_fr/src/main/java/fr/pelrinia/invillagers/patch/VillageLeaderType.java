package fr.pelrinia.invillagers.patch;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

enum VillageLeaderType {
    /**
     * The id string is what byId matches on; changing it leaves saved values resolving to
     * PROTECTOR.
     */
    MILITARY("military", "leader_type.invillagers.military", Items.BANNER.red()),
    BUILDER("builder", "leader_type.invillagers.builder", Items.BANNER.orange()),
    MERCHANT("merchant", "leader_type.invillagers.merchant", Items.BANNER.green()),
    PROTECTOR("protector", "leader_type.invillagers.protector", Items.BANNER.blue()),
    STRATEGIST("strategist", "leader_type.invillagers.strategist", Items.BANNER.purple());

    private final String id;
    private final String translationKey;
    private final Item standardItem;

    VillageLeaderType(String id, String translationKey, Item standardItem) {
        this.id = id;
        this.translationKey = translationKey;
        this.standardItem = standardItem;
    }

    String id() {
        return id;
    }

    String translationKey() {
        return translationKey;
    }

    Item standardItem() {
        return standardItem;
    }

    /**
     * An unknown or null-matching id falls back to PROTECTOR rather than failing, so old or bad
     * saved ids still load.
     */
    static VillageLeaderType byId(String id) {
        for (VillageLeaderType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return PROTECTOR;
    }
}
