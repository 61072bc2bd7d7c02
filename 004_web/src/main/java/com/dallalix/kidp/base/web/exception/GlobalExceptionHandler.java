/*
 * Turns exceptions thrown from controllers into ResponseMessage error bodies written straight to
 * the response. Access failures are split by whether a current authentication exists. Service
 * exceptions carry their own status, code and text. Constraint violations report a single
 * violation's message. The current authentication is read through AuthenticationAware, and the
 * nested Order constant ranks this advice just above the lowest precedence.
 */
package com.dallalix.kidp.base.web.exception;

import com.dallalix.ctsp.authz.exception.NoPermissionAccessException;
import com.dallalix.ctsp.web.controller.message.ResponseMessage;
import com.dallalix.kidp.base.web.support.AuthenticationAware;
import com.dallalix.kidp.base.web.support.ResponseCode;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerAdvice
@org.springframework.core.annotation.Order(GlobalExceptionHandler.Order.GLOBAL_PRECEDENCE)
public class GlobalExceptionHandler implements AuthenticationAware {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(value = {NoPermissionAccessException.class, AccessDeniedException.class})
    @ResponseBody
    ResponseMessage<String> handleAccessDeniedException(Exception e) {
        // Both exception types come here. With no authentication the caller is not logged in, so
        // the answer is LOGIN_REQUIRED (status 401, code "401") rather than a permission error.
        if (getCurrentAuthentication() == null) {
            return ResponseMessage.error(ResponseCode.LOGIN_REQUIRED.getStatus(), ResponseCode.LOGIN_REQUIRED.getCode(), "登陆信息无效");
        }
        // An authenticated caller without rights gets PERMISSION_REQUIRED, which is status 403
        // with code "403".
        return ResponseMessage.error(ResponseCode.PERMISSION_REQUIRED.getStatus(), ResponseCode.PERMISSION_REQUIRED.getCode(), "无权限访问");
    }

    @ExceptionHandler(value = ServiceException.class)
    @ResponseBody
    public ResponseMessage defaultErrorHandler(HttpServletRequest req, ServiceException e) {
        log.error("ServiceException : {}", e);
        return ResponseMessage.error(e.getStatus(), e.getCode(), e.getMsg());
    }

    /**
     * 参数校验异常
     */
    @ExceptionHandler(value = ConstraintViolationException.class)
    @ResponseBody
    public ResponseMessage handle(ConstraintViolationException exception) {
        log.error("ConstraintViolationException : {}", exception);

        Set<ConstraintViolation<?>> violations = exception.getConstraintViolations();
        String message = "未知原因";
        if (!violations.isEmpty()) {
            // A set gives no order, so when there are several violations, which message is
            // reported is not fixed. An empty set keeps the fallback text.
            message = violations.iterator().next().getMessage();
        }
        return ResponseMessage.error(message);
    }

    public interface Order {
        /**
         * Subtracting 10000 from Integer.MAX_VALUE ranks this advice ahead of advice left at the
         * lowest precedence. Advice with a smaller order value is still consulted first.
         */
        int GLOBAL_PRECEDENCE = Ordered.LOWEST_PRECEDENCE - 10000;
    }
}
