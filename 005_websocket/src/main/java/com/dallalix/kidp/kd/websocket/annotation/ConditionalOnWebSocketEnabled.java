package com.dallalix.kidp.kd.websocket.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * @apiNote kidp-kd-websocket 自动装配启用注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Documented
@ConditionalOnProperty(value = "enable",prefix = "commons.websocket",havingValue = "true", matchIfMissing = true)
public @interface ConditionalOnWebSocketEnabled {
}
