package com.bravalor.bosslikeenderdragon.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a config field as a setting, with a label and optional numeric bounds. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Setting {
    /** Human-readable label for the setting. */
    String value();

    /** Lower bound; unbounded (negative infinity) by default. */
    double min() default Double.NEGATIVE_INFINITY;

    /** Upper bound; unbounded (positive infinity) by default. */
    double max() default Double.POSITIVE_INFINITY;
}
