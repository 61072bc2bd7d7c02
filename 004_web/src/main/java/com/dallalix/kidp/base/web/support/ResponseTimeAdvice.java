/*
 * Rewrites each ResponseMessage body just before serialization into an ExResponseMessage. The new
 * body carries the time spent on the request and the body's original class. The start time comes
 * from the current servlet request's KIDP_REQUEST_TIME attribute. When the thread holds an audit
 * context, the final status, code, message and time are copied into it as well.
 */
package com.dallalix.kidp.base.web.support;

import com.dallalix.ctsp.web.controller.message.ResponseMessage;
import com.dallalix.kidp.base.data.common.audit.support.AuditContext;
import com.dallalix.kidp.base.data.common.audit.support.AuditContextHolder;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanUtils;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 计算响应耗时并包装响应结果
 */
@ControllerAdvice
public class ResponseTimeAdvice implements ResponseBodyAdvice<ResponseMessage> {

    public static final String KIDP_REQUEST_TIME = "KIDP_REQUEST_TIME";

    public static final String KIDP_REQUEST_METHOD = "KIDP_REQUEST_METHOD";

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // The check uses the declared return type. Methods declared as Object or another type are
        // not wrapped, even if they return a ResponseMessage.
        return ResponseMessage.class.isAssignableFrom(returnType.getParameterType());
    }

    @Override
    public ResponseMessage beforeBodyWrite(ResponseMessage body, MethodParameter returnType, MediaType selectedContentType,
                                           Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
        if (body == null) {
            return null;
        }

        ExResponseMessage responseMessage = new ExResponseMessage();

        // Needs a servlet request bound to the current thread through RequestContextHolder.
        HttpServletRequest servletRequest = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();

        Long start = (Long)servletRequest.getAttribute(KIDP_REQUEST_TIME);
        if (start != null) {
            // Measured in milliseconds: a start of 1000 read at 1250 gives 250. Without the
            // attribute, timeElapsed stays null.
            responseMessage.setTimeElapsed(System.currentTimeMillis() - start);
        }
        final Class sourceClass = body.getClass();
        responseMessage.setSourceClass(sourceClass);
        // Copying happens after the time and class are set. A plain ResponseMessage has no
        // timeElapsed or sourceClass property, so both values survive. An ExResponseMessage body,
        // however, overwrites them with its own.
        BeanUtils.copyProperties(body, responseMessage);

        // set audit context
        Optional<AuditContext> optional = Optional.ofNullable(AuditContextHolder.getAuditContext());
        // The audit fields are taken from the wrapped message, so the elapsed time is included.
        optional.ifPresent(context -> {
            context.setResponseStatus(responseMessage.getStatus());
            context.setResponseCode(responseMessage.getCode());
            context.setResponseMessage(responseMessage.getMessage());

            context.setResponseTime(responseMessage.getTimeElapsed());
        });
        return responseMessage;
    }
}
