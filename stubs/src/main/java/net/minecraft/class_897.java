// Stand-in for Minecraft's EntityRenderer: makes a render state and fills it from the entity each frame; nothing is drawn.
package net.minecraft;

public abstract class class_897<T extends class_1297, S> {
	protected class_897(class_5617.class_5618 context) {
	}

	public abstract S method_55269();

	public void method_62355(T entity, S state, float tickProgress) {
	}

	/** Host side: the state a frame would get for this entity, then the frame drawn from it. */
	public final S method_62425(T entity, float tickProgress) {
		S state = method_55269();
		method_62355(entity, state, tickProgress);
		render(state);
		return state;
	}

	/** Host side: a frame drawn from the state; nothing is drawn, but a model is posed. */
	protected void render(S state) {
	}
}
