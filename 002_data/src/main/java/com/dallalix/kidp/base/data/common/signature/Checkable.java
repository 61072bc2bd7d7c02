/*
 * Lets entities report whether their data still matches their signature. isSignatureMatch asks the
 * SignatureHandler held by the CheckableInner singleton, and setSignatureMatch throws unless an
 * implementation overrides it.
 */
package com.dallalix.kidp.base.data.common.signature;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 实体类增强接口,增加方法以验证
 */
public interface Checkable {
    /**
     * 在代理中用于判断签名是否匹配
     */
    default void setSignatureMatch(boolean b){
        throw new IllegalArgumentException("cannot set the signatureMatch");
    }

    /**
     * 判断数据是否与签名调用时一致
     */
    default boolean isSignatureMatch(){
        return CheckableInner.INSTANCE.signatureHandler.match(this);

    }

    enum CheckableInner{
        INSTANCE;
        @Autowired
        private SignatureHandler signatureHandler;
    }
}
