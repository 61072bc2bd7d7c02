/*
 * Type-level marker, kept at runtime and inherited by subclasses, that carries one required string
 * value.
 */
package com.dallalix.kidp.base.data.common.secondary;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface EntityScanSecondary {
    /**
     * Has no default, so every use must supply it.
     */
    String value();

}
