// Stand-in for Minecraft's VillagerProfession: a job with its workstation tests; the vanilla ones register here.
package net.minecraft;

import com.google.common.collect.ImmutableSet;
import java.util.function.Predicate;

/**
 * Registers the vanilla professions under their minecraft ids, but unlike the game, every one gets
 * workstation tests that always fail, no gatherable items, no secondary job blocks and a null work
 * sound.
 */
public record class_3852(class_2561 comp_818, Predicate<class_6880<class_4158>> comp_819, Predicate<class_6880<class_4158>> comp_820,
		ImmutableSet<class_1792> comp_821, ImmutableSet<class_2248> comp_822, class_3414 comp_823) {
	public static final class_5321<class_3852> field_17051 = register("none");
	public static final class_5321<class_3852> field_17052 = register("armorer");
	public static final class_5321<class_3852> field_17053 = register("butcher");
	public static final class_5321<class_3852> field_17054 = register("cartographer");
	public static final class_5321<class_3852> field_17055 = register("cleric");
	public static final class_5321<class_3852> field_17056 = register("farmer");
	public static final class_5321<class_3852> field_17057 = register("fisherman");
	public static final class_5321<class_3852> field_17058 = register("fletcher");
	public static final class_5321<class_3852> field_17059 = register("leatherworker");
	public static final class_5321<class_3852> field_17060 = register("librarian");
	public static final class_5321<class_3852> field_17061 = register("mason");
	public static final class_5321<class_3852> field_17062 = register("nitwit");
	public static final class_5321<class_3852> field_17063 = register("shepherd");
	public static final class_5321<class_3852> field_17064 = register("toolsmith");
	public static final class_5321<class_3852> field_17065 = register("weaponsmith");

	private static class_5321<class_3852> register(String path) {
		class_2960 id = class_2960.method_60655("minecraft", path);
		class_2378.method_10230(class_7923.field_41195, id, new class_3852(class_2561.method_43471("entity.minecraft.villager." + path),
				entry -> false, entry -> false, ImmutableSet.of(), ImmutableSet.of(), null));
		return class_5321.method_29179(class_7924.field_41234, id);
	}
}
