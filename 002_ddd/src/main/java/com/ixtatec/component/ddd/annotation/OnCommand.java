/*
 * Runtime-retained, documented method annotation holding one string, which can be read by
 * reflection.
 */
package com.ixtatec.component.ddd.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface OnCommand {

	// This has no default, so every use must supply it.
	String value();

}
