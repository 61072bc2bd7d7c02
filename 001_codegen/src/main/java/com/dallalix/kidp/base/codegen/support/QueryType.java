package com.dallalix.kidp.base.codegen.support;

/**
 * The constant names are lowercase, so name() and valueOf() use exactly these spellings.
 */
public enum QueryType {
    //相等
    eq,
    //以XXX开头
    starts,
    //以XXX结尾
    ends,
    //包含XXX
    contains,
    //小于
    lt,
    //大于
    gt,
    //小于或者等于
    lte,
    //大于或者等于
    gte,
    //包含于
    in,
    //不等于
    ne,
    //为空
    isnull,
    //不为空
    notnull
}
