/*
 * Gives each villager a saved 27-slot inventory, runs the mod's village logic every tick on the
 * server, and blocks breeding between an InVillagerEntity and a villager that is not one. The tick
 * hook calls lighting, logistics, accountant, farmer and nitwit-defense logic in that order, then
 * builder logic for eligible villagers. Save writes the inventory as a list of small entries under
 * one key, and load wipes the inventory before rebuilding it from that list.
 */
package fr.pelrinia.invillagers.mixin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import fr.pelrinia.invillagers.entity.AbstractVillageGuardEntity;
import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.logic.AccountantLogic;
import fr.pelrinia.invillagers.logic.BuilderLogic;
import fr.pelrinia.invillagers.logic.FarmerLogic;
import fr.pelrinia.invillagers.logic.NitwitDefenseLogic;
import fr.pelrinia.invillagers.logic.VillagerLogistics;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1277;
import net.minecraft.class_1296;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds InVillagers' per-tick villager logic, breeding rules and a saved 27-slot inventory. */
@Mixin(class_1646.class)
public abstract class VillagerEntityMixin implements VillagerInventoryCarrier {
  @Unique private static final String INVILLAGERS_INVENTORY_KEY = "InvillagersInventory";
  /**
   * Converts between the Dynamic values the list API reads and writes and class_2487 compounds:
   * reading converts through class_2509.field_11560 and casts, writing wraps the compound in a
   * Dynamic.
   */
  @Unique private static final Codec<class_2487> NBT_COMPOUND_CODEC =
      Codec.PASSTHROUGH.xmap(dynamic -> (class_2487) dynamic.convert(class_2509.field_11560).getValue(),
          tag -> new Dynamic<>(class_2509.field_11560, tag));

  /**
   * Each villager owns its own slots, numbered 0 to 26; these indices are the Slot values
   * persisted below.
   */
  @Unique
  private final class_1277 invillagers$inventory = new class_1277(27);

  @Override
  public class_1277 invillagers$getInventory() {
    // Returns the live container rather than a copy, so changes made through the carrier interface
    // are the ones that get saved.
    return this.invillagers$inventory;
  }

  @Inject(method = "method_5773", at = @At("TAIL"))
  private void invillagers$builderTick(CallbackInfo ci) {
    class_1646 villager = (class_1646) (Object) this;
    boolean invillager = villager instanceof InVillagerEntity;
    class_1937 level = villager.method_73183();
    // Skipped when the level reports client side or is not a class_3218, so every logic class
    // receives a server level.
    if (!level.method_8608() && level instanceof class_3218 serverLevel) {
      BuilderLogic.tickVillageLighting(villager, serverLevel, invillager);
      VillagerLogistics.tickLogistics(villager, serverLevel);
      AccountantLogic.tickAccountant(villager, serverLevel, invillager);
      FarmerLogic.tickFarmer(villager, serverLevel);
      NitwitDefenseLogic.tickNitwitDefense(villager, serverLevel);
      // Builder logic only runs for plain vanilla villagers and InVillagers, never guards or chiefs.
      if (!(villager instanceof AbstractVillageGuardEntity)
          && !(villager instanceof VillageChiefEntity)
          && (villager.getClass() == class_1646.class || invillager))
        BuilderLogic.tickBuilder(villager, invillager);
    }
  }

  @Inject(method = "method_7225", at = @At("HEAD"), cancellable = true)
  private void invillagers$keepBreedingFaction(class_3218 world, class_1296 partner,
      CallbackInfoReturnable<class_1646> callback) {
    // Returning null cancels child creation whenever exactly one parent is an InVillagerEntity;
    // two InVillagers, or two other villagers, breed normally.
    if ((Object) this instanceof InVillagerEntity != partner instanceof InVillagerEntity)
      callback.setReturnValue(null);
  }

  @Inject(method = "method_5652", at = @At("TAIL"))
  private void invillagers$writeInventory(class_11372 output, CallbackInfo ci) {
    class_11372.class_11373<class_2487> list =
        output.method_71467(INVILLAGERS_INVENTORY_KEY, NBT_COMPOUND_CODEC);
    // Only non-empty slots are written, and each entry holds just the slot index, the item's
    // registry id string and the count, so an empty inventory writes an empty list.
    for (int i = 0; i < this.invillagers$inventory.method_5439(); i++) {
      class_1799 stack = this.invillagers$inventory.method_5438(i);
      if (!stack.method_7960()) {
        class_2487 entry = new class_2487();
        entry.method_10569("Slot", i);
        entry.method_10582("ItemId", class_7923.field_41178.method_10221(stack.method_7909()).toString());
        entry.method_10569("Count", stack.method_7947());
        list.method_71484(entry);
      }
    }
  }

  @Inject(method = "method_5749", at = @At("TAIL"))
  private void invillagers$readInventory(class_11368 input, CallbackInfo ci) {
    // Cleared first so that slots missing from the saved list end up empty instead of keeping
    // earlier contents.
    this.invillagers$inventory.method_5448();
    input.method_71435(INVILLAGERS_INVENTORY_KEY, NBT_COMPOUND_CODEC).ifPresent(list -> {
      for (class_2487 entry : list) {
        int slot = entry.method_68083("Slot", 0);
        String rawId = entry.method_68564("ItemId", "");
        int count = entry.method_68083("Count", 1);
        // Missing keys default to slot 0, a blank id and count 1; entries with a slot outside 0 to
        // 26, a blank id or a count of zero or less are skipped, so Slot 30 is dropped because 30
        // is not below 27.
        if (slot < 0 || slot >= this.invillagers$inventory.method_5439() || rawId.isBlank() || count <= 0) continue;
        class_1792 item;
        try {
          // An id that fails to parse or resolve throws and is skipped, as are lookups that give
          // null or the class_1802.field_8162 item.
          item = (class_1792) class_7923.field_41178.method_63535(class_2960.method_60654(rawId));
        } catch (Exception ignored) { continue; }
        if (item == null || item == class_1802.field_8162) continue;
        this.invillagers$inventory.method_5447(slot, new class_1799(item, count));
      }
    });
  }
}
