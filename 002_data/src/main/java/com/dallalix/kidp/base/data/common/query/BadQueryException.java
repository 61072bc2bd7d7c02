/*
 * Unchecked exception the query builders throw for unsupported query types or failed property
 * copies.
 */
package com.dallalix.kidp.base.data.common.query;

/**
 * <p>类名称： 错误的查询异常 </p>
 * <p>类描述： 包含错误的条件或者未实现的情况<p>
 */

public class BadQueryException extends RuntimeException {
    public BadQueryException(Exception e) {
        super(e);
    }

    public BadQueryException(String e) {
        super(e);
    }
}
