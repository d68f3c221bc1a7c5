// Stand-in for Minecraft's LivingEntity: health from attributes, equipment per slot, status effects, damage and death.
package net.minecraft;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

public class class_1309 extends class_1297 {
	private final Map<class_6880<class_1320>, class_1324> attributes = new HashMap<>();
	private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
	private final Map<class_6880<class_1291>, class_1293> effects = new LinkedHashMap<>();
	private float health;
	private boolean dead;
	private class_1309 attacker;
	private class_1309 attacking;
	private class_1268 activeHand;
	private class_1799 activeStack;
	private int useTicksLeft;
	private final class_4095<class_1309> brain = new class_4095<>();

	public class_1309(class_1299<? extends class_1309> type, class_1937 world) {
		super(type, world);
		class_5132 defaults = class_5135.method_26873(type);
		if (defaults != null) {
			defaults.instances().forEach(instance -> attributes.put(instance.method_6198(), instance.copy()));
		}
		this.health = method_6063();
	}

	public static class_5132.class_5133 method_26827() {
		return class_5132.method_26861()
				.method_26867(class_5134.field_23716)
				.method_26867(class_5134.field_23724)
				.method_26867(class_5134.field_23725)
				.method_26867(class_5134.field_23718)
				.method_26867(class_5134.field_23719);
	}

	@Override
	public void method_5773() {
		super.method_5773();
		tickStatusEffects();
		tickActiveItem();
		method_6007();
	}

	/** Starts holding the use of the stack in the hand; it finishes after the item's use time. */
	public void startUsingItem(class_1268 hand) {
		activeHand = hand;
		activeStack = method_5998(hand);
		useTicksLeft = activeStack.method_7909().method_7881(activeStack, this);
	}

	/** Counts the held use down; at zero the item finishes and its result takes the hand. Another stack in the hand stops the use. */
	private void tickActiveItem() {
		if (activeStack == null) {
			return;
		}
		class_1799 stack = activeStack;
		if (method_5998(activeHand) != stack) {
			activeStack = null;
		} else if (--useTicksLeft <= 0) {
			activeStack = null;
			method_5673(activeHand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, stack.method_7909().method_7861(stack, method_73183(), this));
		}
	}

	/** Movement step of a tick: applies the velocity; mobs run their goals here. */
	public void method_6007() {
		applyVelocity();
	}

	public class_4095<?> method_18868() {
		return brain;
	}

	public class_1324 method_5996(class_6880<class_1320> attribute) {
		return attributes.get(attribute);
	}

	public double method_45325(class_6880<class_1320> attribute) {
		class_1324 instance = attributes.get(attribute);
		return instance != null ? instance.method_6194() : attribute.comp_349().method_6169();
	}

	public float method_6032() {
		return health;
	}

	public float getHealth() {
		return method_6032();
	}

	/** Absorption hearts; the stand-in grants none. */
	public float method_6067() {
		return 0.0F;
	}

	public float method_6063() {
		return (float) method_45325(class_5134.field_23716);
	}

	public float getMaxHealth() {
		return method_6063();
	}

	public void method_6033(float health) {
		this.health = Math.max(0.0F, Math.min(health, method_6063()));
	}

	public void method_6025(float amount) {
		if (health > 0.0F) {
			method_6033(health + amount);
		}
	}

	public void heal(float amount) {
		method_6025(amount);
	}

	public int method_6096() {
		return (int) Math.floor(method_45325(class_5134.field_23724));
	}

	@Override
	public boolean method_5805() {
		return super.method_5805() && health > 0.0F;
	}

	public boolean method_6109() {
		return false;
	}

	/**
	 * Always false in this stub, unlike Minecraft, where it is true while the entity has a
	 * sleeping position.
	 */
	public boolean method_6113() {
		return false;
	}

	public class_1799 method_6118(class_1304 slot) {
		return equipment.getOrDefault(slot, class_1799.field_8037);
	}

	public class_1799 getItemBySlot(class_1304 slot) {
		return method_6118(slot);
	}

	public void method_5673(class_1304 slot, class_1799 stack) {
		equipment.put(slot, stack);
	}

	public void setItemSlot(class_1304 slot, class_1799 stack) {
		method_5673(slot, stack);
	}

	public class_1799 method_6047() {
		return method_6118(class_1304.field_6173);
	}

	public class_1799 method_6079() {
		return method_6118(class_1304.field_6171);
	}

	public class_1799 method_5998(class_1268 hand) {
		return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
	}

	public class_1799 getItemInHand(class_1268 hand) {
		return method_5998(hand);
	}

	/**
	 * Does nothing in this stub, unlike Minecraft, where it starts the swing animation of that
	 * hand.
	 */
	public void method_6104(class_1268 hand) {
	}

	/** Main arm: always the right one here. */
	public class_1306 method_6068() {
		return class_1306.field_6183;
	}

	public boolean method_6115() {
		return activeStack != null;
	}

	public class_1799 method_6030() {
		return activeStack != null ? activeStack : class_1799.field_8037;
	}

	public class_1268 method_6058() {
		return activeHand != null ? activeHand : class_1268.field_5808;
	}

	/** Swing progress for rendering: swings are not animated here. */
	public float method_6055(float tickProgress) {
		return 0.0F;
	}

	public boolean method_6092(class_1293 effect) {
		return method_37222(effect, null);
	}

	/**
	 * Replaces any effect of the same kind and always returns true, unlike Minecraft, which keeps
	 * the stronger or longer effect and can refuse one the entity cannot have.
	 */
	public boolean method_37222(class_1293 effect, class_1297 source) {
		method_6016(effect.method_5579());
		effects.put(effect.method_5579(), effect);
		effect.method_5579().comp_349().forEachModifier(effect.method_5578(), (attribute, modifier) -> {
			class_1324 instance = attributes.get(attribute);
			if (instance != null) {
				instance.method_26835(modifier);
			}
		});
		return true;
	}

	public class_1293 method_6112(class_6880<class_1291> effect) {
		return effects.get(effect);
	}

	public boolean method_6016(class_6880<class_1291> effect) {
		class_1293 removed = effects.remove(effect);
		if (removed == null) {
			return false;
		}
		effect.comp_349().forEachModifier(removed.method_5578(), (attribute, modifier) -> {
			class_1324 instance = attributes.get(attribute);
			if (instance != null) {
				instance.method_6200(modifier.id());
			}
		});
		method_6033(health);
		return true;
	}

	private void tickStatusEffects() {
		for (class_1293 effect : effects.values().toArray(new class_1293[0])) {
			if (!effect.tick()) {
				method_6016(effect.method_5579());
			}
		}
	}

	public class_1309 method_6065() {
		return attacker;
	}

	public class_1309 method_6052() {
		return attacking;
	}

	public boolean method_6057(class_1297 other) {
		// Only checks that both are in the same world, unlike Minecraft, which also casts a ray to
		// see whether blocks lie between them.
		return other.method_73183() == method_73183();
	}

	public boolean hasLineOfSight(class_1297 other) {
		return method_6057(other);
	}

	public boolean method_18395(class_1309 target) {
		if (target == this || !target.method_5805()) {
			return false;
		}
		return !(target instanceof class_1657 player) || !player.method_68878() && !player.method_7325();
	}

	public boolean method_6121(class_3218 world, class_1297 target) {
		// Deals just this attribute value, without the enchantment bonus or knockback that
		// Minecraft adds.
		float amount = (float) method_45325(class_5134.field_23721);
		return target.method_5643(method_48923().method_48812(this), amount);
	}

	/** Takes damage: lowers health, remembers the attacker and dies at zero health. */
	@Override
	public boolean method_64397(class_3218 world, class_1282 source, float amount) {
		if (method_31481() || dead || amount <= 0.0F) {
			return false;
		}
		if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) {
			return false;
		}
		if (source.method_5529() instanceof class_1309 living) {
			attacker = living;
			living.attacking = this;
		}
		// The full amount comes off health, with none of the armour, effect or hurt-cooldown
		// reduction Minecraft applies.
		method_6033(health - amount);
		if (health <= 0.0F && ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
			die(source);
		}
		if (!dead) {
			ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, amount, false);
		}
		return true;
	}

	@Override
	public boolean method_5643(class_1282 source, float amount) {
		return super.method_5643(source, amount);
	}

	private void die(class_1282 source) {
		dead = true;
		method_6078(source);
		if (method_73183() instanceof class_3218 world) {
			if (source.method_5529() != null) {
				ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.invoker().afterKilledOtherEntity(world, source.method_5529(), this, source);
			}
			ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
		}
		method_5650(class_5529.KILLED);
	}

	/** Called once when the entity dies; subclasses drop their loot here. */
	public void method_6078(class_1282 source) {
	}
}
