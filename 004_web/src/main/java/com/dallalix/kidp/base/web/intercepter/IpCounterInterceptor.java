package com.dallalix.kidp.base.web.intercepter;

import com.dallalix.kidp.base.web.endpoint.IpCounter;
import com.dallalix.kidp.base.web.support.ResponseTimeAdvice;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Adds each finished request's client IP and its time in ms to the counter. The start time is the
 * one AuditInterceptor, registered before this interceptor, puts on the request.
 */
public class IpCounterInterceptor implements HandlerInterceptor {

    private final IpCounter ipCounter;

    public IpCounterInterceptor(IpCounter ipCounter) {
        this.ipCounter = ipCounter;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        Long start = (Long) request.getAttribute(ResponseTimeAdvice.KIDP_REQUEST_TIME);
        if (start != null) {
            ipCounter.add(request.getRemoteAddr(), System.currentTimeMillis() - start);
        }
    }
}
