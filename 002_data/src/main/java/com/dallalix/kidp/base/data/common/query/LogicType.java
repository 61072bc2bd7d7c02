package com.dallalix.kidp.base.data.common.query;

/**
 * <p>类名称： Specification之间的逻辑操作</p>
 *
 * @see javax.persistence.criteria.Predicate
 * @see QueryBySpecification
 * @see SpecificationMatcher
 */
public enum LogicType {
    /**
     * 条件之间的操作为and
     */
	and,
    /**
     * 条件之间的操作为or
     */
    or
}
