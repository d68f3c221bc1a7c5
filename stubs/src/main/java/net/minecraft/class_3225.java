// Stand-in for Minecraft's ServerPlayerInteractionManager (Mojang: ServerPlayerGameMode): a player's item uses, block uses and block breaking.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;

public class class_3225 {
	private final class_3222 player;

	public class_3225(class_3222 player) {
		this.player = player;
	}

	/** Uses the stack in the hand: the callback first, then the item; a consumed use with a use time starts being held. */
	public class_1269 interactItem(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand) {
		class_1269 result = UseItemCallback.EVENT.invoker().interact(player, world, hand);
		if (result != class_1269.field_5811 || stack.method_7960()) {
			return result;
		}
		result = stack.method_7909().method_7836(world, player, hand);
		if (result == class_1269.field_21466 && stack.method_7909().method_7881(stack, player) > 0) {
			player.startUsingItem(hand);
		}
		return result;
	}

	/** Uses the block that was hit, then the stack on it when the block did nothing. */
	public class_1269 interactBlock(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hit) {
		class_2338 pos = hit.method_17777();
		class_2680 state = world.method_8320(pos);
		class_1269 result = state.method_26204().method_55766(state, world, pos, player, hit);
		if (result != class_1269.field_5811 || stack.method_7960()) {
			return result;
		}
		// Always a fixed side, unlike Minecraft, which takes the hit's side.
		return stack.method_7909().method_7884(new class_1838(world, player, stack, pos, class_2350.field_11036));
	}

	/** Breaks the block as this player: the block's break hook, the level's break (drops unless creative), then the event. */
	public boolean tryBreakBlock(class_2338 pos) {
		class_3218 world = player.method_51469();
		class_2680 state = world.method_8320(pos);
		if (state.method_26215()) {
			return false;
		}
		class_2586 blockEntity = world.method_8321(pos);
		// No BEFORE event fires, unlike Fabric API, where it can cancel the break.
		state = state.method_26204().method_9576(world, pos, state, player);
		if (!world.method_8651(pos, !player.method_68878(), player)) {
			return false;
		}
		PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world, player, pos, state, blockEntity);
		return true;
	}
}
