/*
 * Builds a JSON map from group name to per-field digests of one object. signObject picks fields,
 * by the class's @Signature policy, excludes and includes, or else every field without
 * @SignatureIgnore, and prepareSignatureData records each chosen field's group and alias in a
 * shared cache. It then drops isSignature fields and, for @Entity classes, the global excludes;
 * generateGroupSignature reads each remaining property through its getter, normalizes it in
 * addSignatureField and MD5-hashes it. Groups and aliases are kept in sorted maps, so the same
 * values give the same text.
 */
package com.dallalix.kidp.base.data.common.signature;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.persistence.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.beanutils.PropertyUtils;
import org.reflections.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.Base64Utils;
import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;

/**
 * 数据安全签名处理器
 * 
 */
public class SignatureUtils {

    private static final Logger log = LoggerFactory.getLogger(SignatureUtils.class);

    public final static String DEFAULT_GROUP_NAME = "default";

    /**
     * 通用生成签名函数，使用降低日志级别的手段减少调试日志
     * 
     * @param obj           必填，生成签名的对象，仅支持单个对象
     * @param excludeGlobal 签名忽略字段
     * @param salt          签名盐值
     * @param datePrecision 时间精度
     * @return {分组名1: 签名1, 分组名2: 签名2}
     */
    public static String signObject(Object obj, List<String> excludeGlobal, String salt, long datePrecision, boolean debug) {
        // A null object fails here with IllegalArgumentException before any reflection.
        Assert.notNull(obj, "signature object cannot be null");

        // @entity类只能存在default分组
        checkEntity(obj);

        // Seeded with an empty default list, so the result always holds a default entry, even if
        // it signs nothing.
        Map<String, List<Field>> signatureGroup = new HashMap<>(16);
        signatureGroup.put(DEFAULT_GROUP_NAME, new ArrayList<>());

        // TreeMap keeps group names sorted, so the outer JSON has a stable key order.
        Map<String, String> signatureResult = new TreeMap<>();

        // Filled as a side effect of the field filters below and read when each field is signed; a
        // miss falls back to the plain field name.
        Map<Field, SignatureFieldData> cache = new HashMap<>(16);

        // 枚举所有field,生成全局签名字段名 1. @signature检查 2.@signature中exclude字段检查
        if (obj.getClass().isAnnotationPresent(Signature.class)) {
            List<Field> fieldList = new ArrayList<>();
            // A set, but group lists are filled by prepareSignatureData inside each filter, so a
            // field matched by both the policy and includes is added to its group twice; the
            // second value just overwrites the same alias key.
            Set<Field> temp = new HashSet<>();
            Signature signature = obj.getClass().getAnnotation(Signature.class);
            SignaturePolicy policy = signature.value();
            Set<String> excludes = new HashSet<>();
            Set<String> includes = new HashSet<>();
            excludes.addAll(Arrays.asList(signature.excludes()));
            // Exclusion is by simple name, so an ignored field also hides any same-named field
            // elsewhere in the class hierarchy.
            excludes.addAll(ReflectionUtils.getAllFields(obj.getClass(), o -> o.isAnnotationPresent(SignatureIgnore.class)).stream().map(Field::getName).collect(Collectors.toSet()));
            includes.addAll(Arrays.asList(signature.includes()));

            // 判断签名规则
            if (policy.equals(SignaturePolicy.ALL)) {
                // Under ALL, unannotated fields go to default under their own name, and
                // @SignatureField fields go to their declared group and alias.
                temp.addAll(ReflectionUtils.getAllFields(obj.getClass(), field -> {
                    boolean result = !excludes.contains(field.getName());
                    if (result) {
                        prepareSignatureData(signatureGroup, cache, field);
                    }
                    return result;
                }));

            } else {
                temp.addAll(ReflectionUtils.getAllFields(obj.getClass(), field -> {
                    if (field.isAnnotationPresent(SignatureField.class) && !excludes.contains(field.getName())) {
                        prepareSignatureData(signatureGroup, cache, field);
                        return true;
                    }
                    return false;
                }));
            }

            // Includes are not checked against excludes, so a name listed in both is still signed.
            if (includes.size() > 0) {
                temp.addAll(ReflectionUtils.getAllFields(obj.getClass(), field -> {
                    boolean result = includes.contains(field.getName());
                    if (result) {
                        prepareSignatureData(signatureGroup, cache, field);
                    }
                    return result;
                }));
            }

            fieldList.addAll(temp);

        } else {
            // No cache entries are made on this path, so @SignatureField aliases and groups are
            // not applied; every field is signed under its own name in default.
            List<Field> fields = new ArrayList<>();
            fields.addAll(ReflectionUtils.getAllFields(obj.getClass(), o -> !o.isAnnotationPresent(SignatureIgnore.class)));
            signatureGroup.put(DEFAULT_GROUP_NAME, fields);
        }

        // Global excludes apply only to @Entity classes; other classes lose only their isSignature
        // fields.
        List<String> defaultExcludeGlobal = new ArrayList<>();

        // 对于@entity类型需要添加排除字段
        if (obj.getClass().isAnnotationPresent(Entity.class)) {
            defaultExcludeGlobal.addAll(excludeGlobal);
        }

        // 检查签名字段
        prepareSignatureFields(obj, defaultExcludeGlobal);

        // 迭代key,生成签名
        for (String key : signatureGroup.keySet()) {
            generateGroupSignature(obj, salt, debug, signatureGroup, signatureResult, cache, defaultExcludeGlobal, key, datePrecision);
        }

        // Each group's value is itself pretty-printed JSON text, so the outer JSON holds strings,
        // e.g. {"default":"{...}"}.
        return JSONObject.toJSONString(signatureResult);
    }

    /**
     * 检查Entity注解, @entity类只能存在default分组
     */
    private static void checkEntity(Object obj) throws SignatureException {
        if (obj.getClass().isAnnotationPresent(Entity.class)) {
            Set<Field> fields = ReflectionUtils.getAllFields(obj.getClass(), o -> o.isAnnotationPresent(SignatureField.class));
            Set<String> groups = fields.stream().map(field -> field.getAnnotation(SignatureField.class).group()).collect(Collectors.toSet());
            // Any @SignatureField group other than default on an @Entity class throws, so entities
            // have one signature group.
            if (groups.stream().anyMatch(group -> !DEFAULT_GROUP_NAME.equals(group))) {
                throw new SignatureException("@Entity class cannot contain any other group rather then default");
            }
        }
    }

    /**
     * 准备数据
     */
    private static void prepareSignatureData(Map<String, List<Field>> signatureGroup, Map<Field, SignatureFieldData> cache, Field field) {
        SignatureField signatureField = field.getAnnotation(SignatureField.class);

        String fieldName = field.getName();

        // 非@signatureField
        if (Objects.isNull(signatureField)) {
            // Unannotated fields always land in default with isSignature false.
            SignatureFieldData signatureFieldData = new SignatureFieldData(field, fieldName, DEFAULT_GROUP_NAME, false);
            cache.put(field, signatureFieldData);
            signatureGroup.get(DEFAULT_GROUP_NAME).add(field);
            return;
        }

        // An empty field() keeps the Java name; e.g. field="amt" on amount stores alias amt.
        if (!StringUtils.isEmpty(signatureField.field())) {
            fieldName = signatureField.field();
        }

        SignatureFieldData signatureFieldData = new SignatureFieldData(field, fieldName, signatureField.group(), signatureField.isSignature());
        cache.put(field, signatureFieldData);

        // A group list is created on the first field naming that group and reused for later ones.
        List result = signatureGroup.get(signatureField.group());
        if (result == null) {
            signatureGroup.put(signatureField.group(), new ArrayList<>());
        }
        result = signatureGroup.get(signatureField.group());
        result.add(field);
    }

    /**
     * 检查Signature字段, 用于计算签名的字段不进行签名
     */
    private static void prepareSignatureFields(Object obj, List<String> defaultExcludeGlobal) {
        // Fields marked isSignature are excluded by name, so they are never part of the digest
        // they carry.
        Set<Field> fields = ReflectionUtils.getAllFields(obj.getClass(), field -> {
            return field.isAnnotationPresent(SignatureField.class) && field.getAnnotation(SignatureField.class).isSignature();
        });

        Map<String, Field> signatureFieldMap = new HashMap<>(16);

        for (Field f : fields) {
            SignatureField field = f.getAnnotation(SignatureField.class);
            signatureFieldMap.putIfAbsent(field.group(), f);
            // 移除该字段
            defaultExcludeGlobal.add(f.getName());
        }
    }

    /**
     * 对于指定分组生成签名
     */
    private static void generateGroupSignature(Object obj, String salt, boolean debug, Map<String, List<Field>> signatureGroup, Map<String, String> signatureResult,
        Map<Field, SignatureFieldData> cache, List<String> defaultExcludeGlobal, String key, long datePrecision) {
        // 获取指定分组内的字段
        List<Field> fieldList = signatureGroup.get(key);

        // Keyed by alias and sorted, so field order in the class does not change the output.
        Map<String, String> signatureData = new TreeMap<>();
        // 迭代构造签名所需数据
        for (Field field : fieldList) {

            // 排除字段不参与签名
            if (defaultExcludeGlobal.contains(field.getName())) {
                continue;
            }

            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }

            if (!isReadable(obj, field)) {
                continue;
            }

            // Exclusion is checked by field name, not alias; static fields and fields without a
            // readable getter are skipped.
            addSignatureField(signatureData, field, obj, cache.getOrDefault(field, new SignatureFieldData(field, field.getName(), DEFAULT_GROUP_NAME, field.isAnnotationPresent(SignatureField.class) ? field.getAnnotation(SignatureField.class).isSignature() : false)), datePrecision);
        }

        // 生成签名, 使用TreeMap, 具有排序能力
        Map<String, String> signatureInfo = new TreeMap<>();

        if (!signatureData.isEmpty() && debug) {
            log.info("signature data before: {}", signatureData);
        }

        for (String field : signatureData.keySet()) {
            StringBuilder buffer = new StringBuilder();
            // The value string goes through getBytes(), so the bytes hashed depend on the platform
            // default charset.
            buffer = DigestUtils.appendMd5DigestAsHex(signatureData.get(field).getBytes(), buffer);
            // With a non-empty salt the entry is 32 hex chars of the value digest followed by 32
            // of the salt digest, 64 in all; without it, 32.
            if (!StringUtils.isEmpty(salt)) {
                buffer = DigestUtils.appendMd5DigestAsHex(salt.getBytes(), buffer);
            }
            signatureInfo.put(field, buffer.toString());
        }

        // Pretty-printed, so line breaks and indentation are part of the stored signature text.
        String signatureInfoStr = JSON.toJSONString(signatureInfo, true);
        if (!signatureData.isEmpty() && debug) {
            log.info("signature data after: {}", signatureInfoStr);
        }

        signatureResult.put(key, signatureInfoStr);
    }

    /**
     * 判断某个字段是否可读，如不可读，则不参与签名校验
     */
    private static boolean isReadable(Object obj, Field field) {
        // Readability is decided by a bean getter, not by field access, so a field with no getter
        // is left out.
        return PropertyUtils.isReadable(obj, field.getName());
    }

    /**
     * 添加签名参数
     */
    private static void addSignatureField(Map<String, String> signatureData, Field field, Object obj, SignatureFieldData signatureFieldData, long datePrecision) {
        try {
            Object value = PropertyUtils.getProperty(obj, field.getName());
            // Null values add no entry, so null and an excluded field look the same in the digest.
            if (value != null) {
                log.debug("signature field: {} with field: {}", signatureFieldData.getAlias(), field.getName());

                String signatureStr = null;
                // BigDecimal normalizes numbers: Integer 5 gives 5, Double 1.0 gives 1.0, and a
                // BigDecimal 1E+3 gives 1000; NaN or Infinity fails and is rethrown below.
                if (value instanceof Number) {
                    signatureStr = new BigDecimal(value.toString()).toPlainString();
                } else if (value instanceof Date) {
                    if (datePrecision == 0) {
                        signatureStr = new BigDecimal(((Date) value).getTime()).toPlainString();
                    } else {
                        BigDecimal precision = new BigDecimal(datePrecision);
                        // Truncates milliseconds to the precision: 1700000123456 with 1000 gives
                        // 1700000123 after rounding DOWN, then 1700000123000, so sub-second
                        // changes do not alter the digest.
                        signatureStr = new BigDecimal(((Date) value).getTime()).divide(precision, 0, RoundingMode.DOWN).multiply(precision).toPlainString();
                    }
                } else if (value instanceof byte[]) {
                    // Byte arrays are Base64-encoded, since toString() would give an identity
                    // string rather than their contents.
                    signatureStr = Base64Utils.encodeToString((byte[]) value);
                } else {
                    signatureStr = value.toString();
                }

                // Two fields with the same alias in one group collide; the later one overwrites
                // the earlier.
                signatureData.put(signatureFieldData.getAlias(), signatureStr);
            }
        } catch (Exception e) {
            // Any getter or conversion failure is logged, then rethrown as a RuntimeException
            // naming class and field, with the original not attached as its cause.
            log.error("{}", e);
            throw new RuntimeException("error to signature for " + obj.getClass().getName() + "@" + field.getName());
        }
    }

    /**
     * Per-field record held in the signing cache; the constructor order is field, alias, group,
     * isSignature.
     */
    @Data
    @AllArgsConstructor
    public static class SignatureFieldData {
        /**
         * 标注该字段的field
         */
        private Field field;
        /**
         * 签名中使用的名字
         */
        private String alias;
        /**
         * 签名分组名
         */
        private String group;
        /**
         * 是否用于计算签名
         */
        private boolean isSignature;
    }
}
