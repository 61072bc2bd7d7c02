package com.dallalix.kidp.base.data.common.query;

/**
 * <p>类名称： 查询操作类型 </p>
 * <p>类描述： 类似于 f_&lt;QueryType>_field<p>
 *     <pre>
 *     .and.like. {starts | contains | ends}
 *     .and.other. {isnull|notnull}
 *     </pre>
 *
 * @see AnnotatedSpecificationQuerySupport#toSpecification()
 */
public enum QueryType {
    /**
     * 等于
     */
    eq,
    /**
     * 以-开头，相当于sql的LIKE 'xx%'
     */
    starts,
    /**
     * 以-结尾，相当于sql的LIKE '%xx'
     */
    ends,
    /**
     * 包含-，相当于sql的LIKE '%xx%'
     */
    contains,
    /**
     * 小于
     */
    lt,
    /**
     * 大于
     */
    gt,
    /**
     * 小于等于
     */
    lte,
    /**
     * 大于等于
     */
    gte,
    /**
     * in-(...)
     */
    in,
    /*
     不等于
     */
    ne,

    /**
     * 为null
     */
    isnull,
    /**不为null*/
    notnull;
}
