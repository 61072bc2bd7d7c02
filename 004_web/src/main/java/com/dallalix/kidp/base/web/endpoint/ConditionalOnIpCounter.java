/*
 * Meta-annotation that turns on the annotated class or bean method only when the property
 * endpoints.ip-counter.enabled is "true"; because matchIfMissing is true, leaving the property
 * unset also turns it on.
 */
package com.dallalix.kidp.base.web.endpoint;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@ConditionalOnProperty(prefix = "endpoints.ip-counter", value = "enabled", havingValue = "true", matchIfMissing = true)
public @interface ConditionalOnIpCounter {
}
