/*
 * Marks the fields whose values go into audit records. It is kept at runtime so reflection can
 * find it on fields, and label gives an extra display text beside value.
 */
package com.dallalix.kidp.base.data.common.audit.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 审计字段注释。对于需要记录日志的字段，需要标注该注解
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface AuditField {

    /**
     * 安全字段名称 无对应值则使用属性名
     *
     * @return
     */
    String value() default "";

    String label() default "";

}
