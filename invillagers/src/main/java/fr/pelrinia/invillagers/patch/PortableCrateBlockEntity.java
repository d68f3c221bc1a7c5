/*
 * Block entity for an 18-slot crate that can also be linked to a contract, a village, a kind and a
 * sealed flag. It serves as a plain inventory for a two-row chest-style menu. The inventory and
 * the link fields are saved under fixed keys. toDroppedStack and applyFromStack carry the full
 * saved data through an item's custom data, so the contents and links survive being picked up and
 * placed again. Every mutator calls method_5431 so changes are saved.
 */
package fr.pelrinia.invillagers.patch;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_11352;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3917;
import net.minecraft.class_7225;
import net.minecraft.class_8942;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

final class PortableCrateBlockEntity extends class_2586 implements class_1263 {
    private static final String ITEMS_KEY = "crate_items";
    private static final String QUEST_ID_KEY = "linked_contract_id";
    private static final String VILLAGE_ID_KEY = "linked_village_id";
    private static final String CRATE_KIND_KEY = "crate_kind";
    private static final String SEALED_KEY = "sealed";
    /**
     * The slot count is fixed at 18, which matches the two rows of nine in createMenu.
     */
    private final class_2371<class_1799> items = class_2371.method_10213(18, class_1799.field_8037);
    /**
     * Empty strings mean unlinked; linkedVillageId turns an empty value into null.
     */
    private String linkedContractId = "";
    private String linkedVillageId = "";
    private String crateKind = "generic";
    private boolean sealed;

    PortableCrateBlockEntity(class_2338 pos, class_2680 state) {
        super(PatchBlockEntities.PORTABLE_CRATE, pos, state);
    }

    @Override
    public int method_5439() {
        return this.items.size();
    }

    @Override
    public boolean method_5442() {
        for (class_1799 stack : this.items) {
            if (!stack.method_7960()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return this.items.get(slot);
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        // The crate is marked changed only when something was actually removed.
        class_1799 stack = class_1262.method_5430(this.items, slot, amount);
        if (!stack.method_7960()) {
            this.method_5431();
        }
        return stack;
    }

    @Override
    public class_1799 method_5441(int slot) {
        class_1799 stack = class_1262.method_5428(this.items, slot);
        if (!stack.method_7960()) {
            this.method_5431();
        }
        return stack;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        this.items.set(slot, stack);
        // The stored stack object is then passed through method_58408 with the value method_58350
        // gives for it, so any change shows in the slot.
        stack.method_58408(this.method_58350(stack));
        this.method_5431();
    }

    @Override
    public boolean method_5443(class_1657 player) {
        // Allowed only within squared distance 64 of the block center, that is 8 blocks.
        return player.method_5649((double) this.field_11867.method_10263() + 0.5, (double) this.field_11867.method_10264() + 0.5, (double) this.field_11867.method_10260() + 0.5) <= 64.0;
    }

    @Override
    public void method_5448() {
        this.items.clear();
        this.method_5431();
    }

    @Override
    protected void method_11014(class_11368 view) {
        super.method_11014(view);
        // Slots are cleared before reading, so any slot missing from the saved list ends empty
        // instead of keeping old contents. Missing keys fall back to "", "generic" and false.
        this.items.clear();
        class_1262.method_5429(view.method_71434(ITEMS_KEY), this.items);
        this.linkedContractId = view.method_71428(QUEST_ID_KEY, "");
        this.linkedVillageId = view.method_71428(VILLAGE_ID_KEY, "");
        this.crateKind = view.method_71428(CRATE_KIND_KEY, "generic");
        this.sealed = view.method_71433(SEALED_KEY, false);
    }

    @Override
    protected void method_11007(class_11372 view) {
        // Writes the same five keys that method_11014 reads, and the two must stay in step.
        super.method_11007(view);
        class_1262.method_5426(view.method_71461(ITEMS_KEY), this.items);
        view.method_71469(QUEST_ID_KEY, this.linkedContractId);
        view.method_71469(VILLAGE_ID_KEY, this.linkedVillageId);
        view.method_71469(CRATE_KIND_KEY, this.crateKind);
        view.method_71472(SEALED_KEY, this.sealed);
    }

    class_2561 displayName() {
        // A sealed crate shows the first translation key and an unsealed one shows the second.
        return class_2561.method_43471(this.sealed ? "block.invillagers.caisse_ravitaillement_ivillager" : "block.invillagers.caisse_caravane_ivillager");
    }

    class_1703 createMenu(int syncId, class_1661 inventory, class_1657 player) {
        // Two rows of nine give 18 slots, which equals the inventory size; changing one requires
        // changing the other.
        return new class_1707(class_3917.field_18665, syncId, inventory, this, 2);
    }

    /**
     * Builds a new item of this block and stores the crate's full saved data in the field_49628
     * component; applyFromStack reads it back.
     */
    class_1799 toDroppedStack(class_7225.class_7874 registries) {
        class_1799 stack = new class_1799(this.method_11010().method_26204());
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(this.method_38244(registries)));
        return stack;
    }

    void applyFromStack(class_1799 stack, class_7225.class_7874 registries) {
        class_9279 customData = stack.method_58694(class_9334.field_49628);
        // A stack without that component leaves the crate's current state unchanged.
        if (customData == null) {
            return;
        }
        // Applies the stack through method_58683, then loads the saved data through a view built
        // from the custom data, the registries and the field_60348 reporter.
        this.method_58683(stack);
        this.method_58690(class_11352.method_71417(class_8942.field_60348, registries, customData.method_57461()));
    }

    /**
     * Values are stored as given. villageId must be empty or a UUID string for linkedVillageId to
     * succeed.
     */
    void configureQuest(String contractId, String villageId, String kind, boolean sealed) {
        this.linkedContractId = contractId;
        this.linkedVillageId = villageId;
        this.crateKind = kind;
        this.sealed = sealed;
        this.method_5431();
    }

    void fill(List<class_1799> stacks) {
        // method_5448 empties every slot first, and each stack is stored as a method_7972 copy.
        // With 20 stacks only the first 18 are kept; with 5 stacks, slots 5 to 17 stay empty.
        this.method_5448();
        for (int slot = 0; slot < this.items.size() && slot < stacks.size(); ++slot) {
            this.items.set(slot, stacks.get(slot).method_7972());
        }
        this.method_5431();
    }

    String linkedContractId() {
        return this.linkedContractId;
    }

    UUID linkedVillageId() {
        // UUID.fromString throws IllegalArgumentException for a non-empty value that is not a
        // UUID.
        return this.linkedVillageId.isEmpty() ? null : UUID.fromString(this.linkedVillageId);
    }

    boolean sealed() {
        return this.sealed;
    }

    String crateKind() {
        return this.crateKind;
    }
}
