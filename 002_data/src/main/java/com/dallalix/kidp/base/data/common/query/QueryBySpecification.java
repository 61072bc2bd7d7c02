package com.dallalix.kidp.base.data.common.query;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>类名称： Specification之间的逻辑操作</p>
 * <p>类描述： 类上标记{@link  LogicType}<p>
 *
 * @see LogicType
 * @see javax.persistence.criteria.Predicate
 * @see SpecificationMatcher
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface QueryBySpecification {
	/**默认值：and*/
	LogicType value() default LogicType.and;
	
}
