package com.dallalix.kidp.base.web.intercepter;

import com.dallalix.kidp.base.web.endpoint.IpCounter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Adds each finished request's client IP and its time in ms to the counter.
 */
public class IpCounterInterceptor implements HandlerInterceptor {

    private static final String START = IpCounterInterceptor.class.getName() + ".START";

    private final IpCounter ipCounter;

    public IpCounterInterceptor(IpCounter ipCounter) {
        this.ipCounter = ipCounter;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        request.setAttribute(START, System.currentTimeMillis());
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        Long start = (Long) request.getAttribute(START);
        if (start != null) {
            ipCounter.add(request.getRemoteAddr(), System.currentTimeMillis() - start);
        }
    }
}
