/*
 * Field annotation read by AnnotatedExampleQuerySupport.toExample to choose how a field is
 * compared in a Spring Data Example. Only eq, starts, ends and contains are accepted there, and
 * ignoreCase switches that field to case-insensitive matching.
 */
package com.dallalix.kidp.base.data.common.query;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>类名称： 支持{@link org.springframework.data.domain.Example}的注册标记</p>
 * @see QueryType
 */
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@Target({ElementType.FIELD})
public @interface ExampleMatcher {
	QueryType matcher() default QueryType.eq;
	boolean ignoreCase() default false;
}
