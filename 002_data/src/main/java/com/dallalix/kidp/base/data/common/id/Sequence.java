/*
 * Type-level runtime annotation giving an entity's database sequence name. It is inherited by
 * subclasses, and an empty value keeps the default name.
 */
package com.dallalix.kidp.base.data.common.id;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 序列注解
 * 
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Sequence {
	
	public String value() default "";
	
}
