/*
 * Builds a Spring Data Example from a query object whose non-static, non-final fields carry the
 * ExampleMatcher annotation. toExample resolves the entity type from the generic argument and
 * creates an empty probe instance. It maps each annotated field's QueryType to a string matcher
 * with that field's ignoreCase flag. It then copies properties with the same name from the query
 * object onto the probe. The matcher ignores null values, so null properties add no condition.
 */
package com.dallalix.kidp.base.data.common.query;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.springframework.beans.BeanUtils;
import org.springframework.core.ResolvableType;
import org.springframework.data.domain.Example;

/**
 * <p>类名称： 基于{@link org.springframework.data.domain.Example}实现的示例查询接口 </p>
 *
 * @see org.springframework.data.domain.Example
 */
public interface AnnotatedExampleQuerySupport<T> extends ExampleQuerySupport<T> {

    @Override
    default Example<T> toExample() {

        // Resolves T from the implementing class, e.g. class Q implements
        // AnnotatedExampleQuerySupport<User> gives User. BeanUtils.instantiate needs a no-arg
        // constructor on it.
        Class<T> pojoClass = (Class<T>) ResolvableType.forClass(getClass()).as(AnnotatedExampleQuerySupport.class).getGeneric(0).getRawClass();
        T t = BeanUtils.instantiate(pojoClass);

        org.springframework.data.domain.ExampleMatcher matcher = org.springframework.data.domain.ExampleMatcher.matching().withIgnoreNullValues();

        // Only fields declared on the concrete class itself are scanned, so inherited fields get
        // no explicit matcher.
        Field[] fields = this.getClass().getDeclaredFields();
        if (fields != null) {
            for (Field f : fields) {
                if (!Modifier.isFinal(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) {
                    ExampleMatcher queryByExample = f.getAnnotation(ExampleMatcher.class);
                    if (queryByExample != null) {
                        QueryType queryType = queryByExample.matcher();
                        if (queryType.equals(QueryType.eq)) {
                            matcher = matcher.withMatcher(f.getName(), org.springframework.data.domain.ExampleMatcher.GenericPropertyMatchers.storeDefaultMatching().ignoreCase(queryByExample.ignoreCase()));
                        } else if (queryType.equals(QueryType.starts)) {
                            matcher = matcher.withMatcher(f.getName(), org.springframework.data.domain.ExampleMatcher.GenericPropertyMatchers.startsWith().ignoreCase(queryByExample.ignoreCase()));
                        } else if (queryType.equals(QueryType.ends)) {
                            matcher = matcher.withMatcher(f.getName(), org.springframework.data.domain.ExampleMatcher.GenericPropertyMatchers.endsWith().ignoreCase(queryByExample.ignoreCase()));
                        } else if (queryType.equals(QueryType.contains)) {
                            matcher = matcher.withMatcher(f.getName(), org.springframework.data.domain.ExampleMatcher.GenericPropertyMatchers.contains().ignoreCase(queryByExample.ignoreCase()));
                        } else {
                            // Only eq, starts, ends and contains map to Example matchers; any
                            // other type, such as gt, throws here.
                            throw new BadQueryException("query type for " + queryType + " is not support for example query");
                        }
                    }
                }
            }
        }
        // Runs after the matchers are built. Non-null properties without the annotation that share
        // a name with the entity are copied too, and they are matched with the default matching.
        BeanUtils.copyProperties(this, t);
        return Example.of(t, matcher);
    }
}
