package org.garrera.metrics.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Rules that apply to @Before:
 * 1. Use of @Before is completely optional.
 * 2. At most one method of a class may carry it.
 * 3. If provided, it has to have no arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Before {
}
