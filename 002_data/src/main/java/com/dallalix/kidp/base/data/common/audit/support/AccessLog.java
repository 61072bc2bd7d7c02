/*
 * Marks a type or a method and carries value, module and message strings. It is kept at runtime so
 * reflective code can read it, and @Inherited passes a class-level use on to subclasses.
 */
package com.dallalix.kidp.base.data.common.audit.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface AccessLog {

    String value() default "";

    String module() default "";

    String message() default "";

}
