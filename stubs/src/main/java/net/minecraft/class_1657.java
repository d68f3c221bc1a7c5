// Stand-in for Minecraft's PlayerEntity (Mojang: Player): inventory, abilities, item cooldowns and the messages shown to the player.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;

public class class_1657 extends class_1309 {
	private static final int SELECTED_SLOT = 0;
	private final class_1661 inventory = new class_1661();
	private final class_1656 abilities = new class_1656();
	private final class_1796 cooldowns = new class_1796();
	private final List<class_2561> messages = new ArrayList<>();
	public int field_7520;
	/** Whether the player is a server operator (permission level 2 and above). */
	public boolean operator;
	/** The menu the player has open, if any. */
	public class_1703 field_7512;
	private int syncId;

	public class_1657(class_1299<? extends class_1657> type, class_1937 world) {
		super(type, world);
	}

	public static class_5132.class_5133 method_26956() {
		return class_1309.method_26827().method_26868(class_5134.field_23721, 1.0).method_26868(class_5134.field_23719, 0.1);
	}

	@Override
	public void method_5773() {
		super.method_5773();
		cooldowns.tick();
	}

	public class_1661 method_31548() {
		return inventory;
	}

	public class_1656 method_31549() {
		return abilities;
	}

	public class_1796 method_7357() {
		return cooldowns;
	}

	public boolean method_68878() {
		return abilities.field_7477;
	}

	public boolean isCreative() {
		return method_68878();
	}

	public boolean method_7325() {
		// Never a spectator in this stub; Minecraft asks the game mode.
		return false;
	}

	public boolean method_7294() {
		return abilities.field_7476;
	}

	/** Game-master blocks need an operator in creative mode. */
	public boolean method_7338() {
		return operator && method_68878();
	}

	/** Hands and armour live in the inventory: selected hotbar slot, 36-39 armour (feet first), 40 off hand. */
	private static int slotOf(class_1304 slot) {
		return switch (slot) {
			case field_6173 -> SELECTED_SLOT;
			case field_6171 -> 40;
			case field_6166 -> 36;
			case field_6172 -> 37;
			case field_6174 -> 38;
			case field_6169 -> 39;
		};
	}

	@Override
	public class_1799 method_6118(class_1304 slot) {
		return inventory.method_5438(slotOf(slot));
	}

	@Override
	public void method_5673(class_1304 slot, class_1799 stack) {
		inventory.method_5447(slotOf(slot), stack);
	}

	public boolean method_7270(class_1799 stack) {
		return inventory.method_7394(stack);
	}

	public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
		return method_73183() instanceof class_3218 world ? method_5775(world, stack) : null;
	}

	public OptionalInt method_17355(class_3908 factory) {
		syncId = syncId % 100 + 1;
		field_7512 = factory.createMenu(syncId, inventory, this);
		return field_7512 == null ? OptionalInt.empty() : OptionalInt.of(syncId);
	}

	/** Uses the entity with the hand: the callback first, then the entity's own use. */
	public class_1269 interact(class_1297 entity, class_1268 hand) {
		class_1269 result = UseEntityCallback.EVENT.invoker().interact(this, method_73183(), hand, entity, null);
		return result != class_1269.field_5811 ? result : entity.method_5688(this, hand);
	}

	/** Attacks the entity with the main hand: the callback first, then damage by the player's attack damage. */
	public void attack(class_1297 target) {
		if (AttackEntityCallback.EVENT.invoker().interact(this, method_73183(), class_1268.field_5808, target, null) != class_1269.field_5811) {
			return;
		}
		// Damage is the attack-damage attribute alone; Minecraft adds enchantments, critical hits
		// and knockback.
		target.method_5643(method_48923().method_48802(this), (float) method_45325(class_5134.field_23721));
	}

	public void method_7353(class_2561 message, boolean overlay) {
		messages.add(message);
	}

	/** Every chat and action-bar message sent to this player, oldest first. */
	public List<class_2561> messages() {
		return messages;
	}
}
