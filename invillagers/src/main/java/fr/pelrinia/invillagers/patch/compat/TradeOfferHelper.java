/*
 * Registry of extra villager trades, grouped by profession and then by level. Callers add listings
 * through registerVillagerOffers. appendOffers later turns the listings for one profession and
 * level into offers on a villager's list, in the order they were registered.
 */
package fr.pelrinia.invillagers.patch.compat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_3218;
import net.minecraft.class_3852;
import net.minecraft.class_5321;
import net.minecraft.class_5819;

public final class TradeOfferHelper {

    /**
     * Outer and inner maps are created on first registration; the lists are never cleared.
     */
    private static final Map<class_5321<class_3852>, Map<Integer, List<OldVillagerTrades.ItemListing>>> VILLAGER_OFFERS =
            new HashMap<>();

    private TradeOfferHelper() {
    }

    /**
     * Passes the consumer the live list for this profession and level, so repeat calls append to
     * the same list rather than replace it.
     */
    public static void registerVillagerOffers(class_5321<class_3852> profession, int level, Consumer<List<OldVillagerTrades.ItemListing>> factories) {
        List<OldVillagerTrades.ItemListing> listings = VILLAGER_OFFERS
                .computeIfAbsent(profession, ignored -> new HashMap<>())
                .computeIfAbsent(level, ignored -> new ArrayList<>());
        factories.accept(listings);
    }

    public static void appendOffers(class_5321<class_3852> profession, int level, class_3218 world, class_1297 entity, class_1916 offers, class_5819 random) {
        Map<Integer, List<OldVillagerTrades.ItemListing>> byLevel = VILLAGER_OFFERS.get(profession);
        // A profession or level with nothing registered leaves offers unchanged.
        if (byLevel == null) {
            return;
        }
        List<OldVillagerTrades.ItemListing> listings = byLevel.get(level);
        if (listings == null) {
            return;
        }
        for (OldVillagerTrades.ItemListing listing : listings) {
            class_1914 offer = listing.getOffer(world, entity, random);
            // Null offers are dropped; every other offer is added in registration order.
            if (offer != null) {
                offers.add(offer);
            }
        }
    }
}
