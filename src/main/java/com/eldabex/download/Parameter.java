/*
 * Marks fields with a lookup name, a required flag and an encoding, kept at runtime so reflection
 * can read them.
 */
package com.eldabex.download;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {
	String name() default "";
	boolean must() default true;
	String encoding() default "";
}
