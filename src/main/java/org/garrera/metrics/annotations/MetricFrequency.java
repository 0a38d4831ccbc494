package org.garrera.metrics.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The value, the frequency, returned by the method annotated with MetricFrequency 
 * overrides existing value (e.g. per annotated object rather than per annotated method)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MetricFrequency {
}
