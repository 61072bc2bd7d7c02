package com.dallalix.kidp.base.web.support.code;

/**
 * 错误状态码 , 一般使用 status 来定义 {@code getCode} 则为 status 的字符串形式
 */
public interface ErrorCode extends StatusCode {

    /**
     * 错误状态码同样使用 {@code status} 来定义
     *
     * @return 500
     */
    default int getStatus() {
        // Same value as the StatusCode default, so getCode returns "500".
        return 500;
    }
}
