// Stand-in for Minecraft's MobEntityRenderer: a model, its feature layers and a texture per render state.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_927<T extends class_1308, S, M> extends class_897<T, S> implements class_3883<S, M> {
	protected final M field_4737;
	protected final List<class_3887<S, M>> field_4738 = new ArrayList<>();
	protected final class_10442 field_55298;

	/**
	 * The shadow radius is ignored here, while in Minecraft it sets the size of the renderer's
	 * shadow.
	 */
	public class_927(class_5617.class_5618 context, M model, float shadowRadius) {
		super(context);
		this.field_4737 = model;
		this.field_55298 = context.getItemModelManager();
	}

	@Override
	public M method_4038() {
		return field_4737;
	}

	public final boolean method_4046(class_3887<S, M> feature) {
		return field_4738.add(feature);
	}

	public abstract class_2960 method_3885(S state);
}
