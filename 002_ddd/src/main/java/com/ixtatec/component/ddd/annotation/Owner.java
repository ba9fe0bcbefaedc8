/*
 * Runtime parameter marker; CommandUtils takes the marked argument as the command owner, or
 * "System" if none is marked.
 */
package com.ixtatec.component.ddd.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface Owner {

}
