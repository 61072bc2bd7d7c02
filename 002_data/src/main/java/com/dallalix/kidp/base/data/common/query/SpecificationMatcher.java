/*
 * Field annotation read by AnnotatedSpecificationQuerySupport describing one query-object field's
 * condition. It gives the QueryType and an optional alias that serves as both the entity attribute
 * and the value property. It also holds extra SubMatcher conditions and how they combine. The
 * field's own condition and its SubMatchers are joined together by subMatcherType.
 */
package com.dallalix.kidp.base.data.common.query;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>类名称： 支持{@link org.springframework.data.jpa.domain.Specification}的注册标记</p>
 * @see javax.persistence.criteria.Predicate
 * @see QueryBySpecification
 */
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@Target({ElementType.FIELD})
public @interface SpecificationMatcher {
	/**
	 * 操作类型，默认值：eq
	 */
	QueryType matcher() default QueryType.eq;
	/**
	 * (非必要时请勿使用该属性)别名，与{@link  java.lang.reflect.Field#getName()}无关!以别名优先
	 */
	String name() default "";
	/**
	 * 同一字段的附加条件
	 */
	SubMatcher[] subMatcher() default  {};
	
	/**
	 * 是否包括null值
	 */
	boolean includeNullValue() default  false;
	
	/**
	 * {@link #subMatcher()} 之间的逻辑关系,默认是 or 
	 */
	LogicType subMatcherType() default LogicType.or;
	
	// Used only as entries of subMatcher. Each entry adds one condition that reads its value from
	// property name and compares it with entity attribute field.
	@Target({ElementType.ANNOTATION_TYPE})
	@interface SubMatcher {
		/**
		 * 操作类型，默认值：eq
		 */
		QueryType matcher() default QueryType.eq;
		
		/**
		 * 取值所用的属性名
		 */
		String name() default "";
		
		/**
		 * 指定字段，默认为拥有 {@link SpecificationMatcher} 的  {@link java.lang.reflect.Field#getName()}
		 */
		String field() default "";
		
		/**
		 * 是否包括null值
		 */
		boolean includeNullValue() default  false;
	}
}
