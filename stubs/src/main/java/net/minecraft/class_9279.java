// Stand-in for Minecraft's NbtComponent: the custom_data component, an NBT compound kept as a private copy.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class class_9279 {
	static final Codec<class_9279> CODEC = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_9279 input) {
			return DataResult.success(class_2509.field_11560.convertTo(ops, input.nbt));
		}

		@Override
		public <T> DataResult<class_9279> parse(DynamicOps<T> ops, T input) {
			return ops.convertTo(class_2509.field_11560, input) instanceof class_2487 nbt ? DataResult.success(new class_9279(nbt)) : DataResult.error(() -> "custom_data is not a compound");
		}
	};
	private final class_2487 nbt;

	private class_9279(class_2487 nbt) {
		this.nbt = nbt;
	}

	public static class_9279 method_57456(class_2487 nbt) {
		return new class_9279(nbt.method_10707());
	}

	public class_2487 method_57461() {
		return nbt.method_10707();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_9279 component && nbt.equals(component.nbt);
	}

	@Override
	public int hashCode() {
		return nbt.hashCode();
	}
}
