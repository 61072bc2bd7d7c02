/*
 * Builds one audit record for each controller request. For handler methods, preHandle fills an
 * AuditContext with the caller, HTTP method, client IP, URI, path variables, parameters,
 * controller class and annotation labels, then stores it in AuditContextHolder.
 * AuditRequestBodyAdvice adds the parsed body to that same held context. afterCompletion records
 * the response status, publishes an ACCESS AuditEvent through the application context and releases
 * the holder. Every request, audited or not, also gets a start-time attribute.
 */
package com.dallalix.kidp.base.web.audit;

import com.dallalix.ctsp.authz.entity.Authentication;
import com.dallalix.kidp.base.data.common.audit.support.AccessLog;
import com.dallalix.kidp.base.data.common.audit.support.AuditContext;
import com.dallalix.kidp.base.data.common.audit.support.AuditContextHolder;
import com.dallalix.kidp.base.data.common.audit.support.AuditType;
import com.dallalix.kidp.base.data.common.audit.support.AuditUser;
import com.dallalix.kidp.base.web.audit.event.AuditEvent;
import com.dallalix.kidp.base.web.support.ResponseTimeAdvice;

import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class AuditInterceptor extends HandlerInterceptorAdapter {

    /**
     * Spring CGLIB proxies carry this marker in their class name. When it is present, the real
     * controller class is the proxy's superclass, and annotations are read from there.
     */
    private final String CGLIB = "$$EnhancerBySpringCGLIB$$";

    private ApplicationContext applicationContext;

    public AuditInterceptor(@Autowired ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // pathVariable参数
        Map pathVariables = (Map) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);

        // Only controller methods are audited. Other handlers, such as resource handlers, get no
        // context but still receive the timestamp below.
        if (handler instanceof HandlerMethod) {
            HandlerMethod handlerMethod = (HandlerMethod) handler;
            AuditContext auditContext = new AuditContext();
            auditContext.setAuditUser(getAuditor());
            // The user id matches the audit user's id, which is "anonymous" when no authentication
            // is current.
            auditContext.setUserId(getAuditor().getId());
            auditContext.setRequestMethod(request.getMethod());
            // The X-FORWARDED-FOR header value is taken as-is, so it may be a comma-separated list
            // of hops. The socket's remote address is used only when the header is absent.
            auditContext.setIp(getClientIpAddr(request));
            auditContext.getContext().put("var", pathVariables);
            auditContext.setUrl(request.getRequestURI());
            auditContext.getContext().put("param", getParameterMap(request));
            if (handlerMethod.getBean().getClass().getName().contains(CGLIB)) {
                auditContext.setControllerClass(handlerMethod.getBean().getClass().getSuperclass());
            } else {
                auditContext.setControllerClass(handlerMethod.getBean().getClass());
            }
            // The sourceFrom and reqMessage headers are copied only when non-empty; otherwise
            // those fields keep their AuditContext defaults.
            String source = request.getHeader("sourceFrom");
            if (StringUtils.isNotEmpty(source)) {
                auditContext.setSource(source);
            }
            String reqMessage = request.getHeader("reqMessage");
            if (StringUtils.isNotEmpty(reqMessage)) {
                auditContext.setRequestMessage(reqMessage);
            }
            // 获取注解信息
            getAuditedAnnotation(handlerMethod, auditContext);
            // The context is stored only after annotation lookup succeeds. If that lookup throws
            // NoSuchMethodException, preHandle fails and nothing is held.
            AuditContextHolder.setAuditContext(auditContext);
        }

        // Stored in milliseconds under the key ResponseTimeAdvice reads, for every handler type.
        request.setAttribute(ResponseTimeAdvice.KIDP_REQUEST_TIME, System.currentTimeMillis());
        // Always true, so auditing never stops a request from proceeding.
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
        super.postHandle(request, response, handler, modelAndView);
    }

    /**
     * A parameter with one value maps to that string, and one with several values maps to a list.
     * For example, ?a=1&b=2&b=3 gives {a="1", b=["2","3"]}. Form-encoded body fields appear here
     * too, because servlet parameters include them.
     */
    private Object getParameterMap(HttpServletRequest request) {
        Enumeration<String> enumeration = request.getParameterNames();
        Map<String, Object> valueMap = new HashMap();

        while (enumeration.hasMoreElements()) {
            String name = enumeration.nextElement();
            String[] values = request.getParameterValues(name);
            if (values == null) {
                valueMap.put(name, null);
            } else if (values.length == 1) {
                valueMap.put(name, values[0]);
            } else {
                valueMap.put(name, Arrays.asList(values));
            }
        }
        return valueMap;
    }

    /**
     * 获取请求主机IP地址,如果通过代理进来，则取X-FORWARDED-FOR请求头
     */
    private String getClientIpAddr(HttpServletRequest request) {
        String ipAddress = request.getHeader("X-FORWARDED-FOR");
        if (ipAddress == null) {
            ipAddress = request.getRemoteAddr();
        }
        return ipAddress;
    }


    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        super.afterCompletion(request, response, handler, ex);
        // Spring calls afterCompletion whenever preHandle returned true, including when the
        // handler threw. The status recorded is whatever the response holds at this point.
        Optional<AuditContext> optional = Optional.ofNullable(AuditContextHolder.getAuditContext());
        optional.ifPresent(context -> {
            context.setResponseRawStatus(response.getStatus());
            applicationContext.publishEvent(new AuditEvent(AuditType.ACCESS, context));
        });
        // Released unconditionally, so a request without a held context still clears the holder.
        AuditContextHolder.release();
    }

    /**
     * 获取AccessLog，ApiOperation注解信息
     *
     * @throws NoSuchMethodException
     */
    protected void getAuditedAnnotation(HandlerMethod handlerMethod, AuditContext auditContext) throws NoSuchMethodException {

        // Labels are resolved from method-level and class-level @AccessLog plus method-level
        // @ApiOperation. For a proxy, the method is looked up by name and parameter types on the
        // superclass with getMethod, which finds public methods only and otherwise throws
        // NoSuchMethodException.
        AccessLog classCheck = null;
        AccessLog check = null;
        ApiOperation logOperate = null;

        if (handlerMethod.getBean().getClass().getName().contains(CGLIB)) {
            classCheck = handlerMethod.getBean().getClass().getSuperclass().getAnnotation(AccessLog.class);
            check = handlerMethod
                    .getBean()
                    .getClass()
                    .getSuperclass()
                    .getMethod(handlerMethod.getMethod().getName(), handlerMethod.getMethod().getParameterTypes())
                    .getAnnotation(AccessLog.class);
            logOperate = handlerMethod
                    .getBean()
                    .getClass()
                    .getSuperclass()
                    .getMethod(handlerMethod.getMethod().getName(), handlerMethod.getMethod().getParameterTypes())
                    .getAnnotation(ApiOperation.class);
        } else {
            classCheck = handlerMethod.getBean().getClass().getAnnotation(AccessLog.class);
            check = handlerMethod.getMethodAnnotation(AccessLog.class);
            logOperate = handlerMethod.getMethodAnnotation(ApiOperation.class);
        }

        // From @ApiOperation, value and notes are always copied, and only the first tag is copied,
        // under the key "tag".
        if (logOperate != null) {
            Map<String, Object> operateMap = new HashMap();
            operateMap.put("value", logOperate.value());
            operateMap.put("notes", logOperate.notes());
            if (logOperate.tags() != null && logOperate.tags().length > 0) {
                operateMap.put("tag", logOperate.tags()[0]);
            }

            auditContext.setOperate(operateMap);
        }

        // For module, function and message, a non-empty method value wins over the class value,
        // which wins over a default. The default is "" for module and message and the Java method
        // name for function. For example, class module="order" with method value="create" yields
        // module "order", function "create" and message "".
        if (check != null && !StringUtils.isEmpty(check.module())) {
            auditContext.setModule(check.module());
        } else {
            auditContext.setModule(classCheck != null && !StringUtils.isEmpty(classCheck.module()) ? classCheck.module() : "");
        }

        if (check != null && !StringUtils.isEmpty(check.value())) {
            auditContext.setFunction(check.value());
        } else {
            auditContext.setFunction(classCheck != null && !StringUtils.isEmpty(classCheck.value()) ? classCheck.value() : handlerMethod.getMethod().getName());
        }

        if (check != null && !StringUtils.isEmpty(check.message())) {
            auditContext.setMessage(check == null ? "" : check.message());
        } else {
            auditContext.setMessage(classCheck != null && !StringUtils.isEmpty(classCheck.message()) ? classCheck.message() : "");
        }
    }


    /**
     * Starts from the id "anonymous" and overwrites id, name, username and department fields from
     * the current authentication's user when one is present.
     */
    public AuditUser getAuditor() {
        AuditUser auditUser = new AuditUser();
        auditUser.setId("anonymous");
        Optional<Authentication> authentication = Authentication.current();
        if (authentication.isPresent()) {
            auditUser.setId(authentication.get().getUser().getId());
            auditUser.setName(authentication.get().getUser().getName());
            auditUser.setUsername(authentication.get().getUser().getUsername());
            if (authentication.get().getUser() != null) {
                auditUser.setDepartmentCode(authentication.get().getUser().getDeptCode());
                auditUser.setDepartmentName(authentication.get().getUser().getDeptName());
            }
        }

        return auditUser;
    }

}
