package com.dallalix.kidp.base.web.exception;

import com.dallalix.kidp.base.web.support.ResponseCode;
import com.dallalix.kidp.base.web.support.code.StatusCode;

/**
 * A business failure that GlobalExceptionHandler answers with its status, code and message; the
 * code is the status as text.
 */
public class ServiceException extends RuntimeException implements StatusCode {

    private final int status;

    private final String msg;

    public ServiceException(int status, String msg) {
        super(msg);
        this.status = status;
        this.msg = msg;
    }

    public ServiceException(String msg) {
        this(ResponseCode.FAIL.getStatus(), msg);
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getMsg() {
        return msg;
    }
}
