/*
 * Marks a class whose @Message methods MetricsRegistry registers as alerts; domain and name must
 * be given, frequency, alarm flag and tags have defaults, and subclasses inherit it.
 */
package org.garrera.metrics.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.garrera.metrics.core.Domain;
import org.garrera.metrics.core.Frequency;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AlertBean {
    Domain domain();
    Frequency frequency() default Frequency.TEN_MINUTES;
    String name();
    boolean alarm() default false;
    String [] tags() default {};
}
