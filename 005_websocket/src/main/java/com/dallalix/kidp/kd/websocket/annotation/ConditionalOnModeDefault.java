package com.dallalix.kidp.kd.websocket.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * @apiNote 默认使用simplebroker（内存）方式通信
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Documented
@ConditionalOnProperty(value = "mode",prefix = "commons.websocket",havingValue = "default", matchIfMissing = true)
public @interface ConditionalOnModeDefault {
}
