package com.dallalix.kidp.base.data.common.signature;

import java.util.ArrayList;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 签名配置
 * 
 */
@ConfigurationProperties(prefix = "spring.jpa.signature")
@Data
public class SignatureProperties {
    /**
     * 校验盐值
     */
    private String salt = "";
    /**
     * 如使用了嵌套关系的映射，在生成签名时忽略的字段
     */
    private ArrayList<String> ignores = new ArrayList<>();
    /**
     * 是否启用调试
     */
    private boolean debug;
    /**
     * 时间精度
     */
    private long datePrecision = 1000L;
}
