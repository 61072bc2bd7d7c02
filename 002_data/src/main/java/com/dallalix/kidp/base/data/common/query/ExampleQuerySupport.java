/*
 * Builds a Spring Data Example from a query object by naming convention. Each bean property named
 * f_<type>_<field> supplies a value and a match type for the entity property <field>. toExample
 * creates an empty entity from the generic argument, copies each such value onto it and registers
 * a matching string matcher. The matcher ignores null values, so null properties add no condition.
 */
package com.dallalix.kidp.base.data.common.query;

import java.beans.PropertyDescriptor;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.core.ResolvableType;
import org.springframework.data.domain.Example;

/**
 * <p>类名称： 基于{@link org.springframework.data.domain.Example}实现的示例查询接口 </p>
 * @see org.springframework.data.domain.Example
 */

public interface ExampleQuerySupport<T> {
    /**
     * 如果f_eq_name=null，则表示该字段不作为查询条件
     */
    default Example<T> toExample() {
        final Class<T> pojoClass = (Class<T>) ResolvableType.forClass(getClass()).as(ExampleQuerySupport.class).getGeneric(0).getRawClass();
        T t = BeanUtils.instantiate(pojoClass);

        PropertyDescriptor[] propertyDescriptors = BeanUtils.getPropertyDescriptors(this.getClass());
        org.springframework.data.domain.ExampleMatcher matcher = org.springframework.data.domain.ExampleMatcher.matching().withIgnoreNullValues();
        if (propertyDescriptors != null) {
            for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
                String name = propertyDescriptor.getName();
                // Skips properties without the f_ prefix, and those with no further underscore
                // after it.
                if (name.startsWith("f_")) {
                    String operate = StringUtils.substringAfter(name, "f_");
                    if (operate.contains("_")) {
                        String[] result = StringUtils.split(operate, "_");
                        // The type segment must equal an enum constant exactly, and an unknown one
                        // such as f_like_name throws IllegalArgumentException. Example:
                        // f_starts_name splits to ["starts", "name"], giving a starts-with match
                        // on name. f_eq_user_name gives field "user" and the rest is dropped.
                        QueryType queryType = QueryType.valueOf(result[0]);
                        String fieldName = result[1];

                        try {
                            // Uses commons PropertyUtils, so the query object needs a getter and
                            // the entity a matching setter. A missing property or a type mismatch
                            // becomes BadQueryException.
                            PropertyUtils.setProperty(t, fieldName, PropertyUtils.getProperty(this, name));
                        } catch (Exception e) {
                            throw new BadQueryException("error to set properties:" + name);
                        }

                        if (queryType.equals(QueryType.eq)) {
                            matcher = matcher.withMatcher(fieldName, org.springframework.data.domain.ExampleMatcher.GenericPropertyMatchers.storeDefaultMatching());
                        } else if (queryType.equals(QueryType.starts)) {
                            matcher = matcher.withMatcher(fieldName, org.springframework.data.domain.ExampleMatcher.GenericPropertyMatchers.startsWith());
                        } else if (queryType.equals(QueryType.ends)) {
                            matcher = matcher.withMatcher(fieldName, org.springframework.data.domain.ExampleMatcher.GenericPropertyMatchers.endsWith());
                        } else if (queryType.equals(QueryType.contains)) {
                            matcher = matcher.withMatcher(fieldName, org.springframework.data.domain.ExampleMatcher.GenericPropertyMatchers.contains());
                        } else {
                            // The value has already been copied onto the probe when an unsupported
                            // type such as gt throws here.
                            throw new BadQueryException("query type for " + queryType + " is not support for example query");
                        }

                    }
                }
            }
        }
        return Example.of(t, matcher);
    }
}
