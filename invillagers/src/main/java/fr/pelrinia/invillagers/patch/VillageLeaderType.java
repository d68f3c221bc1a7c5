/*
 * Lists the village leader kinds, each with a stable string id, a translation key and a banner
 * item. byId turns a stored id back into a type, falling back to PROTECTOR.
 */
package fr.pelrinia.invillagers.patch;

import net.minecraft.class_1792;
import net.minecraft.class_1802;

enum VillageLeaderType {
    MILITARY("military", "leader_type.invillagers.military", class_1802.BANNER.red()),
    BUILDER("builder", "leader_type.invillagers.builder", class_1802.BANNER.orange()),
    MERCHANT("merchant", "leader_type.invillagers.merchant", class_1802.BANNER.green()),
    PROTECTOR("protector", "leader_type.invillagers.protector", class_1802.BANNER.blue()),
    STRATEGIST("strategist", "leader_type.invillagers.strategist", class_1802.BANNER.purple());

    /**
     * The value byId compares against, so changing it breaks lookup of previously stored ids.
     */
    private final String id;
    private final String translationKey;
    private final class_1792 standardItem;

    VillageLeaderType(String id, String translationKey, class_1792 standardItem) {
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

    class_1792 standardItem() {
        return standardItem;
    }

    /**
     * Linear scan over all constants. Unknown ids and null, since String.equals(null) is false,
     * both return PROTECTOR.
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
