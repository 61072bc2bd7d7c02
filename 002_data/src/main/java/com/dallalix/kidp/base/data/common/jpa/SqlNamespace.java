package com.dallalix.kidp.base.data.common.jpa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * sql命名空间
 * 
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SqlNamespace {

	/**
	 * 默认类名称
	 * @return
	 */
	String value() default "";
	
}
