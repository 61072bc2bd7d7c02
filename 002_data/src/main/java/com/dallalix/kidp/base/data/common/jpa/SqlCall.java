package com.dallalix.kidp.base.data.common.jpa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * sql调用
 * 
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SqlCall {
	
	/**
	 * 默认方法名称
	 * @return
	 */
	String value() default "";
	
	/**
	 * 执行类型
	 * @return
	 */
	ExecType type() default ExecType.SELECT;
	
}
