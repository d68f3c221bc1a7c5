// Stand-in for Minecraft's AbstractBlock: the settings every block is built from and the hooks block classes override.
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.function.Function;

public abstract class class_4970 {
	final class_2251 settings;

	protected class_4970(class_2251 settings) {
		this.settings = settings;
	}

	/** A codec that builds the block from default settings; blocks keep no other data. */
	public static <B extends class_2248> MapCodec<B> method_54094(Function<class_2251, B> factory) {
		return new MapCodec<>() {
			@Override
			public <T> DataResult<B> decode(DynamicOps<T> ops, Map<String, T> input) {
				return DataResult.success(factory.apply(class_2251.method_9637()));
			}

			@Override
			public <T> DataResult<Void> encode(B input, DynamicOps<T> ops, Map<String, T> output) {
				return DataResult.success(null);
			}
		};
	}

	protected abstract MapCodec<? extends class_2248> method_53969();

	/** Used by a player with an empty hand; blocks without a use do nothing. */
	protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
		return class_1269.field_5811;
	}

	/** Whether the state may stand at pos; plants and torches override it to need support below. */
	protected boolean method_9558(class_2680 state, class_1937 world, class_2338 pos) {
		return true;
	}

	/** Stand-in for AbstractBlock.Settings: the block's key, strength and physical kind. */
	public static class class_2251 {
		class_5321<class_2248> key;
		float hardness;
		boolean air;
		boolean solid = true;
		boolean replaceable;
		boolean fullCube = true;
		boolean requiresTool;
		class_3611 fluid;

		public static class_2251 method_9637() {
			return new class_2251();
		}

		/** Copies everything but the registry key, which the new block gets its own. */
		public static class_2251 method_9630(class_4970 block) {
			class_2251 from = block.settings;
			class_2251 copy = new class_2251();
			copy.hardness = from.hardness;
			copy.air = from.air;
			copy.solid = from.solid;
			copy.replaceable = from.replaceable;
			copy.fullCube = from.fullCube;
			copy.fluid = from.fluid;
			copy.requiresTool = from.requiresTool;
			return copy;
		}

		public class_2251 method_63500(class_5321<class_2248> key) {
			this.key = key;
			return this;
		}

		/**
		 * Map colour, sounds and piston behaviour are ignored in this stub; Minecraft stores each.
		 */
		public class_2251 method_31710(class_3620 color) {
			return this;
		}

		public class_2251 method_9626(class_2498 sounds) {
			return this;
		}

		public class_2251 method_9632(float strength) {
			this.hardness = strength;
			return this;
		}

		public class_2251 method_9629(float hardness, float resistance) {
			// Resistance is dropped; Minecraft keeps it as blast resistance.
			this.hardness = hardness;
			return this;
		}

		public class_2251 method_50013() {
			this.requiresTool = true;
			return this;
		}

		public class_2251 method_50012(class_3619 behavior) {
			return this;
		}

		/** Air: no block at all. */
		class_2251 air() {
			this.air = true;
			this.solid = false;
			this.replaceable = true;
			this.fullCube = false;
			return this;
		}

		/** Plants, torches, crops: nothing to stand on or bump into; replaceable ones give way to placement. */
		class_2251 noCollision(boolean replaceable) {
			this.solid = false;
			this.replaceable = replaceable;
			this.fullCube = false;
			return this;
		}

		/** Solid but not a full cube: slabs, stairs, fences, doors, beds, chests… */
		class_2251 shaped() {
			this.fullCube = false;
			return this;
		}

		class_2251 fluid(class_3611 fluid) {
			this.fluid = fluid;
			this.hardness = 100.0F;
			return noCollision(true);
		}
	}
}
