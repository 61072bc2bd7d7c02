/*
 * Lets repository interfaces reach their EntityManager by reflection; jpqlQuery() pairs that
 * manager with the parser held in the Inner singleton.
 */
package com.dallalix.kidp.base.data.common.repository;

import com.dallalix.kidp.base.data.common.jpql.JpqlParser;
import com.dallalix.kidp.base.data.common.jpql.JpqlQuerySupport;

import java.lang.reflect.Field;
import java.util.Set;

import javax.persistence.EntityManager;

import org.reflections.ReflectionUtils;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface JpqlQueryRepository {

    default EntityManager entityManager() {
        Object src = this;
        // A JDK proxy does not have the implementation's fields, so the real target object is
        // unwrapped first.
        if (AopUtils.isJdkDynamicProxy(this)) {
            //如果是代理对象,获取目标对象
            try {
                src = ((Advised) this).getTargetSource().getTarget();
            } catch (Exception e) {
                throw new IllegalArgumentException("error to get entity manager");
            }
        }
        Set<Field> emField = ReflectionUtils.getAllFields(src.getClass(), (field) -> {
            return EntityManager.class.isAssignableFrom(field.getType());
        });
        // Takes the first EntityManager-typed field found in the class hierarchy; if there is
        // none, next() throws NoSuchElementException.
        Field em = emField.iterator().next();
        // The field is usually private, so access is forced before reading it.
        em.setAccessible(true);
        try {
            return (EntityManager) em.get(src);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("error to get entity manager");
        }
    }

    default JpqlQuerySupport jpqlQuery() {
        return new JpqlQuerySupport(entityManager(), Inner.INSTANCE.jpqlParser);
    }

    /**
     * Single enum instance holding the parser that every jpqlQuery() call shares.
     */
    enum Inner {
        INSTANCE;

        @Autowired
        private JpqlParser jpqlParser;
    }

}
