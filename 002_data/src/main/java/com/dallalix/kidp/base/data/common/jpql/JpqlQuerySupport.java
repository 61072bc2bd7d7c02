package com.dallalix.kidp.base.data.common.jpql;

import com.dallalix.kidp.base.data.common.jpql.scroll.ScrollResult;
import com.dallalix.kidp.base.data.common.jpql.scroll.TupleScrollResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Parameter;
import javax.persistence.Query;
import javax.persistence.Tuple;

import org.apache.commons.beanutils.BeanMap;
import org.hibernate.ScrollMode;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.query.QueryUtils;

/**
 * Runs the statements JpqlParser holds: each is rendered over the call's values, and the values the
 * rendered JPQL names are bound as parameters. An entity or simple result class comes as the query
 * gives it, Tuple as a tuple, any other class is filled from the tuple by alias.
 */
public class JpqlQuerySupport {

    private final EntityManager entityManager;

    private final JpqlParser jpqlParser;

    public JpqlQuerySupport(EntityManager entityManager, JpqlParser jpqlParser) {
        this.entityManager = entityManager;
        this.jpqlParser = jpqlParser;
    }

    public JpqlParser getJpqlParser() {
        return jpqlParser;
    }

    public <T> Page<T> findPage(String id, Map<String, Object> values, Pageable pageable, Class<T> resultClass) {
        if (pageable.isUnpaged()) {
            return new PageImpl<>(findAll(id, values, resultClass));
        }
        String jpql = render(id, values);
        Long total = (Long) bind(entityManager.createQuery(QueryUtils.createCountQueryFor(jpql)), values).getSingleResult();
        Query query = createQuery(QueryUtils.applySorting(jpql, pageable.getSort()), values, resultClass);
        query.setFirstResult((int) pageable.getOffset()).setMaxResults(pageable.getPageSize());
        return new PageImpl<>(convert(query.getResultList(), resultClass), pageable, total);
    }

    public <T> List<T> findAll(String id, Map<String, Object> values, Class<T> resultClass) {
        return convert(createQuery(render(id, values), values, resultClass).getResultList(), resultClass);
    }

    public <T> ScrollResult<T> findScrollResult(String id, Map<String, Object> values, Class<T> resultClass) {
        // Rows of a class queried as it is are its values already; TupleScrollResult hands on rows as they
        // are for Tuple.class.
        Query query = createQuery(render(id, values), values, resultClass);
        return (ScrollResult) new TupleScrollResult(query.unwrap(org.hibernate.query.Query.class).scroll(ScrollMode.FORWARD_ONLY),
                asIs(resultClass) ? Tuple.class : resultClass, entityManager);
    }

    /**
     * The stream holds a cursor: close it after use.
     */
    public <T> Stream<T> findStream(String id, Map<String, Object> values, Class<T> resultClass) {
        return findScrollResult(id, values, resultClass).toStream();
    }

    /**
     * The first row, or null when nothing matches.
     */
    public <T> T findOne(String id, Map<String, Object> values, Class<T> resultClass) {
        Query query = createQuery(render(id, values), values, resultClass).setMaxResults(1);
        List<T> result = convert(query.getResultList(), resultClass);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Runs an UPDATE or DELETE statement; needs a transaction.
     */
    public int update(String id, Map<String, Object> values) {
        return bind(entityManager.createQuery(render(id, values)), values).executeUpdate();
    }

    /**
     * Runs the statement once per item, with the item's properties (or entries, for a Map) added to
     * the values, and returns the total count.
     */
    public int batchUpdate(String id, List<?> list, Map<String, Object> values) {
        int total = 0;
        for (Object item : list) {
            Map<String, Object> itemValues = new HashMap<>(values);
            itemValues.putAll(item instanceof Map ? (Map<String, Object>) item : (Map) new BeanMap(item));
            total += update(id, itemValues);
        }
        return total;
    }

    private String render(String id, Map<String, Object> values) {
        try {
            return jpqlParser.render(id, values);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Query createQuery(String jpql, Map<String, Object> values, Class<?> resultClass) {
        if (resultClass == null) {
            return bind(entityManager.createQuery(jpql), values);
        }
        return bind(entityManager.createQuery(jpql, asIs(resultClass) ? resultClass : (Class) Tuple.class), values);
    }

    private static <Q extends Query> Q bind(Q query, Map<String, Object> values) {
        for (Parameter<?> parameter : query.getParameters()) {
            query.setParameter(parameter.getName(), values.get(parameter.getName()));
        }
        return query;
    }

    /**
     * An entity or a simple type is queried as it is; any other class is filled from a tuple.
     */
    private static boolean asIs(Class<?> resultClass) {
        return resultClass.isAnnotationPresent(Entity.class) || JpqlHelper.isSimpleResultClass(resultClass);
    }

    private static <T> List<T> convert(List<?> rows, Class<T> resultClass) {
        if (resultClass == null || Tuple.class.equals(resultClass) || asIs(resultClass)) {
            return (List<T>) rows;
        }
        Map<String, java.lang.reflect.Field> fieldMap = JpqlHelper.getFieldMap(resultClass);
        return rows.stream().map(row -> {
            T bean = BeanUtils.instantiateClass(resultClass);
            JpqlHelper.copyPropertiesFromTuple((Tuple) row, bean, fieldMap);
            JpqlHelper.setPropertyWithAlias(resultClass, (Tuple) row, bean, fieldMap);
            return bean;
        }).collect(Collectors.toList());
    }
}
