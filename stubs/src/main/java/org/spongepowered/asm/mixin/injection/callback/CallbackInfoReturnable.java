// Stand-in for Mixin's CallbackInfoReturnable: a CallbackInfo that also carries the target method's return value.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
	private R returnValue;

	public CallbackInfoReturnable(String name, boolean cancellable) {
		super(name, cancellable);
	}

	public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) {
		super(name, cancellable);
		this.returnValue = returnValue;
	}

	/** Sets the value the target method returns and cancels it. */
	public void setReturnValue(R returnValue) {
		cancel();
		this.returnValue = returnValue;
	}

	public R getReturnValue() {
		return returnValue;
	}

	public boolean getReturnValueZ() {
		return returnValue instanceof Boolean value && value;
	}
}
