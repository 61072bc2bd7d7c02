/*
 * Intercepts each call on a cglib proxy of a source object: the first setSignatureMatch or
 * isSignatureMatch call fixes the Boolean match state, and from then on any method whose name
 * starts with set throws SignatureException.
 */
package com.dallalix.kidp.base.data.common.signature;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * 签名动态代理处理器
 * 
 */
public class SignatureProxyHandler implements MethodInterceptor {

    private static final String METHOD_SET_SIGNATURE_MATCH = "setSignatureMatch";
    private static final String METHOD_IS_SIGNATURE_MATCH = "isSignatureMatch";
    private static final String METHOD_SET = "set";

    private Object source;
    /**
     * Null while the object can still be changed; once non-null it is never reset, so the object
     * stays frozen.
     */
    private Boolean signatureMatch;

    public SignatureProxyHandler(Object source) {
        this.source = source;
    }

    @Override
    public Object intercept(Object o, Method method, Object[] objects, MethodProxy methodProxy) throws Throwable {
        // 设置属性的方法只能执行一次
        if (signatureMatch == null) {
            if (METHOD_SET_SIGNATURE_MATCH.equals(method.getName())) {
                signatureMatch = (Boolean) objects[0];
                return null;
            }
        } else if (method.getName().startsWith(METHOD_SET)) {
            throw new SignatureException("object is signChecked and cannot modify any field");
        }

        // 第一次调用调用签名校验函数
        if (METHOD_IS_SIGNATURE_MATCH.equals(method.getName())) {
            if (signatureMatch != null) {
                return signatureMatch;
            }
            // Evaluated on source rather than on the proxy and cached, but this call still
            // continues to invokeSuper below.
            signatureMatch = (boolean) method.invoke(source, objects);
        }

        return methodProxy.invokeSuper(o, objects);
    }
}
