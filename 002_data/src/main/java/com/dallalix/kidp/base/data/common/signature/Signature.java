package com.dallalix.kidp.base.data.common.signature;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 签名设置,可以在实体类上按需增加签名字段
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Signature {
    /**
     * 签名策略
     */
    SignaturePolicy value() default SignaturePolicy.ALL;

    /**
     * 排除签名字段
     */
    String[] excludes() default {};

    /**
     * 强制签名字段
     */
    String[] includes() default {};

}
