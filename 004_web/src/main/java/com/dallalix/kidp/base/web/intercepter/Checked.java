/*
 * Marks a controller method parameter for validation and names, at runtime, the validation group
 * to check; this is the default group unless set.
 */
package com.dallalix.kidp.base.web.intercepter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.groups.Default;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Checked {
    Class group() default Default.class;
}
