package com.dallalix.kidp.base.data.common.signature;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解在JPA表的字段上，用在Entity来保证Entity内的数据安全性测试<br/>
 * 注意此annotation用在的Entity必须处在@Signature的margin范围内
 * 
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SignatureField {
    /**
     * 签名组 
     */
    String group() default "default";
       
    /**
     * 别名
     */
    String field() default "";
    
    /**
     * 是否用于计算签名,默认是false
     */
    boolean isSignature() default false;
}
