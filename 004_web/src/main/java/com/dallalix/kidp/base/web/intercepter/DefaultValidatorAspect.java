/*
 * Supplies AbstractValidatorAspect with its join points: the execution of any method on types in
 * the base controller package or on their subtypes, which the '+' in the expression adds.
 */
package com.dallalix.kidp.base.web.intercepter;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class DefaultValidatorAspect extends AbstractValidatorAspect {

    private static final Logger log = LoggerFactory.getLogger(DefaultValidatorAspect.class);

    @Override
    @Pointcut("execution(* com.dallalix.kidp.base.web.controller.*+.*(..))")
    public void pointcut() {
        log.debug("this is a cut point for base controllers");
    }

}
