/*
 * Static factories that build ResponseMessage results. Success results carry status 200. Failure
 * results carry 500, a given status, or a ResponseCode's status and message. Each call returns a
 * new message and fills only the result and message fields it is given.
 */
package com.dallalix.kidp.base.web.support;

import com.dallalix.ctsp.web.controller.message.ResponseMessage;

public class ResponseGenerator {

    private static final String DEFAULT_SUCCESS_MESSAGE = "处理成功";

    /**
     * Private, so the class is used only through its static methods.
     */
    private ResponseGenerator() {
    }

    public static ResponseMessage genSuccessResult() {
        ResponseMessage responseMessage = new ResponseMessage().status(ResponseCode.SUCCESS.getStatus());
        responseMessage.setMessage(DEFAULT_SUCCESS_MESSAGE);
        return responseMessage;
    }

    /**
     * Unlike the no-argument form, this leaves the message at ResponseMessage's default rather
     * than the default success text.
     */
    public static <T> ResponseMessage<T> genSuccessResult(T data) {
        ResponseMessage<T> responseMessage = new ResponseMessage().status(ResponseCode.SUCCESS.getStatus());
        responseMessage.setResult(data);
        return responseMessage;
    }

    public static <T> ResponseMessage<T> genSuccessResult(T data, String message) {
        ResponseMessage<T> responseMessage = new ResponseMessage().status(ResponseCode.SUCCESS.getStatus());
        responseMessage.setResult(data);
        responseMessage.setMessage(message);
        return responseMessage;
    }

    /**
     * A String argument selects the genFailResult(String) overload as the more specific one, so
     * the string becomes the message, not the result.
     */
    public static <T> ResponseMessage genFailResult(T data) {
        ResponseMessage responseMessage = new ResponseMessage().status(ResponseCode.FAIL.getStatus());
        responseMessage.setResult(data);
        return responseMessage;
    }

    public static ResponseMessage genFailResult(String message) {
        ResponseMessage responseMessage = new ResponseMessage().status(ResponseCode.FAIL.getStatus());
        responseMessage.setMessage(message);
        return responseMessage;
    }

    public static ResponseMessage genFailResult(Integer status, String message) {
        ResponseMessage responseMessage = new ResponseMessage().status(status);
        responseMessage.setMessage(message);
        return responseMessage;
    }

    /**
     * Status and message both come from the code; for example, PERMISSION_REQUIRED gives 403 with
     * its permission message.
     */
    public static ResponseMessage genFailResult(ResponseCode responseCode) {
        ResponseMessage responseMessage = new ResponseMessage().status(responseCode.getStatus());
        responseMessage.setMessage(responseCode.getMsg());
        return responseMessage;
    }
}
