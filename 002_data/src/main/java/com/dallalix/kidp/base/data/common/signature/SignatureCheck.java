package com.dallalix.kidp.base.data.common.signature;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 签名验证切面注解,适用于service或者repository方法上,可以对返回实体进行签名验证
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SignatureCheck {
    /**
     * 验证后是否使用{@link net.sf.cglib.proxy.Enhancer}生成代理,生成代理后<br>
     * 可以调用{@link Checkable#isSignatureMatch}直接判断是否通过校验
     */
    boolean proxyResult() default true;

}
