package com.dallalix.kidp.base.web.support.code;

/**
 * 状态码
 */
public interface StatusCode {

    /**
     * 获取 code , Code 为 status 的字符串形式
     *
     * @return code
     */
    default String getCode() {
        // Derived from getStatus, so overriding only the status also changes the code, e.g. status
        // 404 gives "404".
        return String.valueOf(getStatus());
    }

    /**
     * 获取 Status
     *
     * @return status
     */
    default int getStatus() {
        return 500;
    }

    /**
     * 获取 Code message
     *
     * @return msg
     */
    default String getMsg() {
        return "";
    }

}
