// Stand-in for Mixin's @ModifyVariable: replaces a local or argument of the target method by the handler's result.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ModifyVariable {
	String[] method();

	At at();

	boolean argsOnly() default false;
}
