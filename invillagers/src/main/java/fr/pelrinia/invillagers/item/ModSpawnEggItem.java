/*
 * Creates the stored entity type next to the clicked block on the server side and adds it to the
 * world. After that it calls method_7934(1) on the used stack. On the client it only returns
 * field_5812. Every failure returns before the stack is touched.
 */
package fr.pelrinia.invillagers.item;

import fr.pelrinia.invillagers.patch.PatchGolemEntity;
import fr.pelrinia.invillagers.patch.PatchGolemVariant;

import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3730;

public class ModSpawnEggItem extends class_1792 {
	private final class_1299<?> entityType;

	public ModSpawnEggItem(class_1299<?> entityType, class_1792.class_1793 settings) {
		super(settings);
		this.entityType = entityType;
	}

	@Override
	public class_1269 method_7884(class_1838 context) {
		class_1937 world = context.method_8045();
		if (world.method_8608()) {
			return class_1269.field_5812;
		}
		if (!(world instanceof class_3218 serverWorld)) {
			return class_1269.field_5811;
		}
		// spawnPos is the clicked position offset by method_10093 in the context's method_8038
		// direction.
		class_2338 spawnPos = context.method_8037().method_10093(context.method_8038());
		class_1297 entity = entityType.method_5883(serverWorld, class_3730.field_16465);
		if (entity == null) {
			return class_1269.field_5814;
		}
		// Adding 0.5 to x and z puts the entity at the block centre, so spawnPos (10, 64, -3)
		// gives (10.5, 64, -2.5).
		entity.method_5808(spawnPos.method_10263() + 0.5, spawnPos.method_10264(), spawnPos.method_10260() + 0.5, 0.0F, 0.0F);
		if (!serverWorld.method_8649(entity)) {
			return class_1269.field_5814;
		}
		// method_5943 is called only for a ZOMBIE-variant PatchGolemEntity, and only after
		// method_8649 succeeded.
		if (entity instanceof PatchGolemEntity golem && golem.getPatchVariant() == PatchGolemVariant.ZOMBIE) {
			golem.method_5943(serverWorld, serverWorld.method_8404(spawnPos), class_3730.field_16465, null);
		}
		class_1799 stack = context.method_8041();
		// When method_8036 is null, the stack is still reduced; only a player whose
		// method_31549().field_7477 is set keeps it.
		if (context.method_8036() == null || !context.method_8036().method_31549().field_7477) {
			stack.method_7934(1);
		}
		return class_1269.field_5812;
	}
}
