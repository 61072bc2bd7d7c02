/*
 * Computes and checks object signatures using settings from SignatureProperties. signObject passes
 * the work to SignatureUtils with an exclusion list that starts with id. diff recomputes the
 * signature and compares it, group by group, with the JSON stored in the object's signature
 * fields. match treats an empty diff as success, and frozen applies match to a single object or to
 * each element of a collection, throwing SignatureException at the first mismatch. The exclusion
 * list is filled by the PostConstruct hook init, so signing before init runs would leave id
 * included.
 */
package com.dallalix.kidp.base.data.common.signature;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.PostConstruct;

import org.apache.commons.beanutils.BeanMap;
import org.reflections.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

/**
 * 默认签名处理类,需要在yml或者properties中配置<br>
 * signature:<br>
 *     &nbsp;&nbsp;salt: 密钥<br>
 *     &nbsp;&nbsp;ignores:<br>
 *     &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- 忽略字段<br>
 *         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;-<br>
 *             &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br>
 */
public class DefaultSignatureHandler implements SignatureHandler {
    private static final Logger log = LoggerFactory.getLogger(DefaultSignatureHandler.class);
    /**
     * Field names left out of every signature. It is filled once by init, so later changes to the
     * ignores setting are not picked up.
     */
    protected ArrayList<String> excludesFieldsList = new ArrayList<>();
    @Autowired
    protected SignatureProperties properties;

    @PostConstruct
    protected void init() {
        // id is excluded in addition to any configured ignores. A null ignores list adds nothing.
        excludesFieldsList.add("id");
        if (properties.getIgnores() != null) {
            excludesFieldsList.addAll(properties.getIgnores());
        }
    }

    @Override
    public String signObject(Object o) {
        return SignatureUtils.signObject(o, excludesFieldsList, properties.getSalt(), properties.getDatePrecision(), properties.isDebug());
    }

    @Override
    public boolean match(Object signatureAware) {
        // A CGLIB proxy that also implements Checkable, like those built by SignatureCheckAspect,
        // answers through its own isSignatureMatch instead of recomputing. Other proxies and plain
        // objects fall through to a full diff.
        if (ClassUtils.isCglibProxy(signatureAware)){
            if (signatureAware instanceof Checkable){
                return ((Checkable)signatureAware).isSignatureMatch();
            }
        }
        boolean result = diff(signatureAware).isEmpty();
        if (properties.isDebug()) {
            log.info("signature check result: {}", result);
        }
        return result;
    }

    @Override
    public Map<String, String[]> diff(Object signatureAware) {
        // Only fields annotated SignatureField with isSignature true hold stored signatures.
        // Within each group the first such field kept wins, because putIfAbsent ignores later
        // fields of the same group, so the iteration order of the returned Set decides which field
        // that is.
        Set<Field> fields = ReflectionUtils.getAllFields(signatureAware.getClass(),
                field -> {
                    return field.isAnnotationPresent(SignatureField.class)
                            && field.getAnnotation(SignatureField.class).isSignature();
                });
        Map<String, Field> signatureFieldMap = new HashMap<>(16);
        for (Field f : fields) {
            SignatureField field = f.getAnnotation(SignatureField.class);
            signatureFieldMap.putIfAbsent(field.group(), f);
        }
        // The fresh signature is parsed as JSON that maps each group name to an object of
        // key/value pairs, which is what checkDifference reads.
        String signatureValue = signObject(signatureAware);
        return generateDiffMap(signatureAware, signatureFieldMap, signatureValue);
    }

    /**
     * Compares, for each signature group, the stored JSON in that group's field with the freshly
     * computed JSON. Mismatches go into a TreeMap, so keys come back sorted, e.g. "default.age"
     * before "default.name". A signature field holding null throws SignatureException instead of
     * being reported as a difference.
     */
    private Map<String, String[]> generateDiffMap(Object signatureAware, Map<String, Field> signatureFieldMap, String signatureValue) {
        Assert.notNull(signatureAware, "signature cannot be null");
        Map<String, String[]> diffMap = new TreeMap<>();
        JSONObject value = JSONObject.parseObject(signatureValue);
        BeanMap beanMap = new BeanMap(signatureAware);
        for (String key : signatureFieldMap.keySet()) {
            Field f = signatureFieldMap.get(key);
            String fieldName = signatureFieldMap.get(key).getName();
            SignatureField signatureField = f.getAnnotation(SignatureField.class);
            if (beanMap.get(fieldName) != null) {
                String rawSign = String.valueOf(beanMap.get(fieldName));
                Assert.notNull(rawSign, "signature raw cannot be null");
                JSONObject rawValue = JSONObject.parseObject(rawSign);
                checkDifference(diffMap, value, signatureField, rawValue);
            } else {
                throw new SignatureException("raw signature is missing");
            }
        }
        return diffMap;
    }

    /**
     * Each entry maps "group.key" to [stored, current]. When the computed signature contains the
     * group, only keys with a non-null stored value are compared, so keys missing from the stored
     * JSON are ignored. For example, stored {a:1,b:2} against current {a:1,b:3} in group g gives
     * {g.b=[2,3]}. When the group is absent from the computed signature, every non-null stored key
     * is reported with current null.
     */
    private void checkDifference(Map<String, String[]> diffMap, JSONObject value, SignatureField signatureField, JSONObject rawValue) {


        JSONObject currentValue = value.getJSONObject(signatureField.group());
        if (currentValue != null) {
            for (String k : currentValue.keySet()) {
                String v = rawValue.getString(k);
                if (v!=null){
                    if (!v.equals(currentValue.getString(k))) {
                        diffMap.put(signatureField.group() + "." + k, new String[]{v, currentValue.getString(k)});
                    }
                }

            }
        } else {
            for (String k : rawValue.keySet()) {
                if (rawValue.getString(k) != null){
                    diffMap.put(signatureField.group() + "." + k, new String[]{rawValue.getString(k), null});
                }

            }
        }
    }

    @Override
    @SignatureCheck
    public <T> T frozen(T o) {
        // A collection passes only if every element matches. Elements are checked in iteration
        // order, the first failure aborts, and an empty collection is returned as is.
        if (o instanceof Collection) {
            Collection c = (Collection) o;
            for (Object t : c) {
                if (!match(t)) {
                    throw new SignatureException("signature is not match object info");
                }
            }
            return o;
        }
        if (match(o)) {
            return o;
        }
        throw new SignatureException("signature is not match object info");
    }

}
