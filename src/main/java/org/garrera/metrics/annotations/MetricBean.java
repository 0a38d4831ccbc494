package org.garrera.metrics.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.garrera.metrics.core.Domain;
import org.garrera.metrics.core.Frequency;
import org.garrera.metrics.core.Type;

/**
 * Use on classes to specify annotated objects (matched by methods instead of values).
 *
 * This set of values could be overwritten by values returned from methods annotated with
 * {@link MetricDomain}, {@link MetricFrequency}, {@link MetricName} or {@link TagNames}.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MetricBean {
    Domain domain() default Domain.DEFAULT;
    Frequency frequency() default Frequency.TEN_MINUTES;
    String name() default "";
    /**
     * Applies to every Valuation whose type is left UNASSIGNED.
     */
    Type type() default Type.GAUGE;
    String [] tags() default {};
}
