// Stand-in for Mixin's @Mixin: names the class a mixin applies to; no mixin runtime reads it here.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Mixin {
	Class<?>[] value() default {};

	String[] targets() default {};

	boolean remap() default true;
}
