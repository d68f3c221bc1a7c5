// Stand-in for Mixin's @At: where in the target method an injector applies (HEAD, TAIL, RETURN, INVOKE, FIELD).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface At {
	String value();

	String target() default "";
}
