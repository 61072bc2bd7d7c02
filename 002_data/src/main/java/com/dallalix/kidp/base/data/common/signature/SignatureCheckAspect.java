/*
 * Wraps every method annotated SignatureCheck. After the method returns, each returned object, or
 * each element of a returned collection, is diffed through SignatureHandler, and the mismatches
 * are gathered into two parallel lists. When any mismatch exists, one SignatureCheckEvent is
 * published with the method's target bean as its source. With proxyResult true, each object is
 * replaced by a CGLIB subclass that also implements Checkable and carries a copy of the object's
 * properties plus the check result.
 */
package com.dallalix.kidp.base.data.common.signature;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sf.cglib.proxy.Enhancer;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class SignatureCheckAspect {
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private SignatureHandler signatureHandler;
    @Autowired
    private SignatureProperties signatureProperties;

    @Pointcut(value = "@annotation(com.dallalix.kidp.base.data.common.signature.SignatureCheck)")
    private void cutpoint() {
    }

    @Around("cutpoint()")
    public Object execute(ProceedingJoinPoint joinPoint) throws Throwable {
        // The intercepted method runs first and its exceptions propagate unchanged, so checking
        // only ever sees a successful result.
        Object result = joinPoint.proceed();
        // data and checkData grow together: index i of checkData holds the differences for the
        // object at index i of data.
        List data = new ArrayList<>();
        List<Map<String, String[]>> checkData = new ArrayList<>();
        //获取方法签名,便于读取注解
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method targetMethod = methodSignature.getMethod();
        SignatureCheck signatureCheck = targetMethod.getAnnotation(SignatureCheck.class);
        boolean proxyResult = signatureCheck.proxyResult();

        if (result instanceof Collection) {
            //生成新的集合,返回的对象也是逐个代理过的
            Collection c = (Collection) result;
            // The replacement collection is created through the no-argument constructor of the
            // result's own class, so that class must have an accessible one.
            Collection converted = (Collection) BeanUtils.instantiate(result.getClass());

            for (Object o : c) {
                Object enhanced = wrapper(data, checkData, o, proxyResult);
                converted.add(enhanced);
            }
            if (data.size() > 0) {
                applicationContext.publishEvent(new SignatureCheckEvent(joinPoint.getTarget(), data, checkData));
            }
            return converted;
        } else {
            Object enhanced = wrapper(data, checkData, result, proxyResult);
            if (data.size() > 0) {
                applicationContext.publishEvent(new SignatureCheckEvent(joinPoint.getTarget(), data, checkData));
            }
            return enhanced;
        }
    }

    /**
     * Returns o itself or, when proxyResult is true, a subclass of o's class that is created
     * through its no-argument constructor. CGLIB can build that subclass only for a class that is
     * not final and has such a constructor.
     */
    private Object wrapper(List data, List<Map<String, String[]>> checkData, Object o, boolean proxyResult) {
        // No row, nothing to check
        if (o == null) {
            return null;
        }
        boolean checked = checkSignature(data, checkData, o);
        if (proxyResult) {
            Checkable enhancer = (Checkable) Enhancer.create(o.getClass(), new Class[]{Checkable.class}, new SignatureProxyHandler(o));
            //复制属性,此时代理类已经可以判断签名是否匹配了
            BeanUtils.copyProperties(o, enhancer, "signatureMatch");
            // signatureMatch is left out of the copy and set once here with the check result. Like
            // every call on the proxy, this call goes to the proxy's SignatureProxyHandler
            // callback.
            enhancer.setSignatureMatch(checked);
            return enhancer;
        } else {
            return o;
        }
    }

    /**
     * 验证签名并存入记录
     * @return 验证结果
     */
    private boolean checkSignature(List data, List<Map<String, String[]>> checkData, Object o) {
        // diff throws SignatureException when a signature field is null. That exception leaves the
        // aspect and takes the place of the method's result.
        Map<String, String[]> differMap = signatureHandler.diff(o);
        if (!differMap.isEmpty()) {
            data.add(o);
            checkData.add(differMap);
        }
        //不为空表示检查失败
        return differMap.isEmpty();
    }


}
