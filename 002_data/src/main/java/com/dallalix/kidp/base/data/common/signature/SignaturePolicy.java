package com.dallalix.kidp.base.data.common.signature;

/**
 * 签名校验策略
 * 
 */
public enum SignaturePolicy {
    /**
     * 全部参与签名, 可使用@SignatureIgnore来忽略字段
     */
    ALL,
    /**
     * 只有@SignatureField标注的字段参与签名
     */
    ANNOTATED;
}
