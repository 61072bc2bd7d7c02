// Stand-in for the maker's web library class of this name, which no registry serves: only the
// members this project calls.
package com.dallalix.ctsp.web.controller.message;

import lombok.Data;

@Data
public class ResponseMessage<T> {

    private int status;
    private String code;
    private String message;
    private T result;

    public static <T> ResponseMessage<T> ok() {
        return ok(null);
    }

    public static <T> ResponseMessage<T> ok(T result) {
        ResponseMessage<T> message = new ResponseMessage<T>().status(200);
        message.setResult(result);
        return message;
    }

    public static <T> ResponseMessage<T> error(String message) {
        return error(500, "500", message);
    }

    public static <T> ResponseMessage<T> error(int status, String code, String message) {
        ResponseMessage<T> responseMessage = new ResponseMessage<T>().status(status);
        responseMessage.setCode(code);
        responseMessage.setMessage(message);
        return responseMessage;
    }

    public ResponseMessage<T> status(int status) {
        this.status = status;
        return this;
    }
}
