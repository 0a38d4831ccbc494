package org.garrera.metrics.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * It overwrites domain value provided by {@link MetricBean} if any.
 * The annotated method has to return a Domain; at most one method of a class may carry it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MetricDomain {
}
