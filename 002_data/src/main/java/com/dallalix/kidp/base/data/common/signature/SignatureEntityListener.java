/*
 * JPA entity listener that runs before each insert and update. It increments the entity's version
 * property and then writes a freshly computed signature into each SignatureField marked as a
 * signature. The SignatureHandler is looked up from a static ApplicationContext filled by
 * setApplicationContext. JPA creates listener instances itself, so that static field is what
 * connects them to Spring, and it must be set before any entity is saved.
 */
package com.dallalix.kidp.base.data.common.signature;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.Set;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.apache.commons.beanutils.PropertyUtils;
import org.reflections.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;

/**
 * 签名监听器,实体类如果想自动签名,需要在类上加上@javax.persistence.EntityListeners(SignatureEntityListener.class)注解
 * 且@SignatureField注解的签名字段不能为版本字段
 */
public class SignatureEntityListener implements ApplicationContextAware{
    private static final Logger log = LoggerFactory.getLogger(SignatureEntityListener.class);
    private static ApplicationContext applicationContext;

    @PrePersist
    @PreUpdate
    public void signObject(Object target) {
        Assert.notNull(target, "target is null");
        // The version is changed before signing, so if the signed data includes version, it
        // reflects the incremented value.
        checkVersion(target);

        // 查找并标注签名
        Set<Field> fieldSet = ReflectionUtils.getAllFields(target.getClass(),
                field -> {
                    return field.isAnnotationPresent(SignatureField.class)
                            && field.getAnnotation(SignatureField.class).isSignature();
                });
        for (Field field : fieldSet) {
            // Every signature field receives the value under the "default" key of the computed
            // JSON, whatever group the field declares. The signature is recomputed once per field.
            String md5 = applicationContext.getBean(SignatureHandler.class).signObject(target);
            try {
                PropertyUtils.setProperty(target, field.getName(), JSONObject.parseObject(md5).getString("default"));
            } catch (Exception e) {
                throw new SignatureException(e);
            }
        }
    }

    /**
     * 给实体类设置版本,此版本字段应与{@link SignatureField}注解的字段不同
     */
    private void checkVersion(Object target) {
        // Starts at 1 when the version is null and otherwise adds one, e.g. 4 becomes 5. An entity
        // without a readable and writable Long version property ends in the catch, and signing
        // still goes on.
        try {
            Long version = (Long) PropertyUtils.getProperty(target, "version");
            if (version == null) {
                PropertyUtils.setProperty(target, "version", 1L);
            } else {
                PropertyUtils.setProperty(target, "version", version + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setApplicationContext(final ApplicationContext ctx) throws BeansException {
        applicationContext =ctx;
    }
}
