package com.bravalor.bosslikeenderdragon.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a config field as a section; the value is the section's title. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Section {
    /**
     * The section title; it has no default, so every use must supply one.
     */
    String value();
}
