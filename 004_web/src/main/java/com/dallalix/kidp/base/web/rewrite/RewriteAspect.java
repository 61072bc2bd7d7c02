/*
 * Wraps every method call on classes annotated @RestController or @Controller and can route the
 * call to a @Rewrite bean instead. On each call it fetches all @Rewrite beans from the application
 * context. It keeps those whose value type is the controller's class or a supertype of it. On each
 * kept bean's own class, it looks for a method with the same name and parameter types, invoking
 * the first one found.
 */
package com.dallalix.kidp.base.web.rewrite;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.CodeSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

@Aspect
public class RewriteAspect {

    private static final Logger log = LoggerFactory.getLogger(RewriteAspect.class);

    @Autowired
    private ApplicationContext applicationContext;

    @Pointcut("@within(org.springframework.web.bind.annotation.RestController)||@within(org.springframework.stereotype.Controller)")
    protected void pointcut() {

    }

    @Around("pointcut()")
    public Object execute(ProceedingJoinPoint joinPoint) throws Throwable {

        // The lookup runs on every call, so the first matching bean that has the method, in the
        // map's iteration order, decides.
        Map<String, Object> beans = applicationContext.getBeansWithAnnotation(Rewrite.class);
        for (String key : beans.keySet()) {
            Object bean = beans.get(key);
            Rewrite rewrite = bean.getClass().getAnnotation(Rewrite.class);
            // isAssignableFrom matches when the controller class is the named type or extends it,
            // so a rewrite for a base controller covers its subclasses.
            if (rewrite.value().isAssignableFrom(joinPoint.getTarget().getClass())) {
                CodeSignature codeSignature = (CodeSignature) joinPoint.getSignature();
                try {
                    // getDeclaredMethod sees only methods declared on the bean's class itself, not
                    // inherited ones. A method found is called with the controller's original
                    // arguments, and its return value becomes the call's result.
                    Method method = bean.getClass().getDeclaredMethod(joinPoint.getSignature().getName(), codeSignature.getParameterTypes());
                    return method.invoke(bean, joinPoint.getArgs());
                } catch (InvocationTargetException e) {
                    // The rewrite method's own exception goes on unwrapped, as the controller's would.
                    throw e.getTargetException();
                } catch (NoSuchMethodException e) {
                    log.debug("no method found, using default");
                    // A matching bean that lacks the method passes the call on to the next bean;
                    // when none has it, the controller method runs.
                }
            }
        }
        return joinPoint.proceed();
    }
}
