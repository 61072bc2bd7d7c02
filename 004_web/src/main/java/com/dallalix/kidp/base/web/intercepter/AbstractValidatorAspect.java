package com.dallalix.kidp.base.web.intercepter;

import com.dallalix.kidp.base.web.utils.ValidateUtils;

import java.lang.annotation.Annotation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validates every argument marked @Checked, with its group, before the method runs; a violation
 * fails with ServiceException. Subclasses say where, by overriding pointcut().
 */
public abstract class AbstractValidatorAspect {

    @Autowired
    private ValidateUtils validateUtils;

    public abstract void pointcut();

    @Before("pointcut()")
    public void validate(JoinPoint joinPoint) {
        Annotation[][] annotations = ((MethodSignature) joinPoint.getSignature()).getMethod().getParameterAnnotations();
        Object[] args = joinPoint.getArgs();
        for (int i = 0; i < args.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof Checked) {
                    validateUtils.validate(args[i], ((Checked) annotation).group());
                }
            }
        }
    }
}
