package org.garrera.metrics.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.garrera.metrics.core.Type;

/**
 * Marks a method returning a number as a metric value.
 * An empty name means the value name is taken from a "get"-prefixed method name;
 * an UNASSIGNED type means the type of the enclosing {@link MetricBean} is used.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Valuation {
    /**
     * If empty, the method name needs "get" plus at least one character.
     */
    String name() default "";
    Type type() default Type.UNASSIGNED;
}
