/*
 * Lists the response statuses used for results and errors, each pairing an HTTP-style status with
 * a default message.
 */
package com.dallalix.kidp.base.web.support;

import com.dallalix.kidp.base.web.support.code.StatusCode;

public enum ResponseCode implements StatusCode {

    SUCCESS(200, "success"),
    FAIL(500, "失败"),
    LOGIN_REQUIRED(401, "登陆失败，密码或用户名错误"),
    PERMISSION_REQUIRED(403, "权限不足，资源不可用");

    private Integer status;

    private String msg;

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getMsg() {
        return msg;
    }

    ResponseCode(int status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    @Override
    public String getCode() {
        // The code is the status written as text, so PERMISSION_REQUIRED gives "403".
        return String.valueOf(status);
    }
}
