/*
 * Copies each deserialized @RequestBody argument into the held audit context under the key "body".
 * It does this only when AuditInterceptor.preHandle stored a context for the current controller
 * method.
 */
package com.dallalix.kidp.base.web.audit;

import com.dallalix.kidp.base.data.common.audit.support.AuditContextHolder;

import java.lang.reflect.Type;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

/**
 * 输入参数解析
 */
@ControllerAdvice
public class AuditRequestBodyAdvice extends RequestBodyAdviceAdapter {

    /**
     * The body is returned unchanged, so controller arguments are unaffected.
     */
    @Override
    public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        if (AuditContextHolder.getAuditContext() != null) {
            AuditContextHolder.getAuditContext().getContext().put("body", body);
        }
        return super.afterBodyRead(body, inputMessage, parameter, targetType, converterType);
    }

    @Override
    public boolean supports(
            MethodParameter methodParameter, Type type,
            Class<? extends HttpMessageConverter<?>> aClass) {
        // Returning true applies this advice to every body-bound parameter, whatever its type or
        // converter.
        return true;
    }
}
