/*
 * Base for the Specifications built by the query support interfaces; it turns one field's
 * QueryType and value into Criteria predicates. Subclasses implement toPredicate and call
 * addFieldPredicate once per field. That method gathers the main condition plus any SubMatcher
 * conditions and appends their combination to a shared list. getPredicate maps each QueryType to
 * the matching CriteriaBuilder call.
 */
package com.dallalix.kidp.base.data.common.query;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

/**
 * <p>类名称： 默认的比较器 </p>
 */

public abstract class DefaultSpecification<T> implements Specification<T> {

    /**
     * Collects the condition for one field plus its SubMatchers and adds at most one combined
     * predicate to predicates.
     */
    protected void addFieldPredicate(Root<T> root, CriteriaBuilder criteriaBuilder, List<Predicate> predicates, QueryType queryType, String fieldName, BeanMap beanMap, SpecificationMatcher.SubMatcher[] subQuery, LogicType subQueryType, boolean allowNull) {
        List<Predicate> orElse = new ArrayList<>();
        // The main condition is skipped when the value is null or its toString is empty, unless
        // allowNull is set. Example: name "" with allowNull false adds nothing here, but the
        // SubMatchers below still run.
        if (allowNull || (beanMap.get(fieldName) != null && StringUtils.isNotEmpty(beanMap.get(fieldName).toString()))) {
            orElse.add(getPredicate(root, criteriaBuilder, queryType, fieldName, beanMap.get(fieldName)));
        }
        if (subQuery != null) {
            for (SpecificationMatcher.SubMatcher sub : subQuery) {
                QueryType type = sub.matcher();
                String name = sub.name();
                // A SubMatcher reads its value from property name but compares it against field,
                // which falls back to the owning field. Example: name "minAge", field "age" and
                // type gte give age >= the value of minAge.
                String field = StringUtils.isNotEmpty(sub.field()) ? sub.field() : fieldName;
                // Applies the same emptiness rule as the main condition, but each SubMatcher
                // decides it with its own includeNullValue flag.
                if (!sub.includeNullValue() && (beanMap.get(name) == null || StringUtils.isEmpty(beanMap.get(name).toString()))) {
                    continue;
                }
                Predicate subPredicate = getPredicate(root, criteriaBuilder, type, field, beanMap.get(name));
                orElse.add(subPredicate);
            }
        }

        // The collected predicates are joined with or when subQueryType is or, else with and.
        // Nothing is added when nothing was collected.
        if (subQueryType == LogicType.or && !orElse.isEmpty()) {
            Predicate predicate = criteriaBuilder.or(orElse.toArray(new Predicate[0]));
            predicates.add(predicate);
        } else if (!orElse.isEmpty()) {
            predicates.add(criteriaBuilder.and(orElse.toArray(new Predicate[0])));
        }
    }

    /**
     * 按查询类型构建字段的条件
     *
     * @param root
     * @param criteriaBuilder
     * @param queryType
     * @param fieldName
     * @param v
     * @return 条件，不支持的查询类型返回null
     */
    private Predicate getPredicate(Root<T> root, CriteriaBuilder criteriaBuilder, QueryType queryType, String fieldName, Object v) {

        Predicate o = null;
        if (queryType.equals(QueryType.eq)) {
            o = criteriaBuilder.equal(root.get(fieldName), v);
        } else if (queryType.equals(QueryType.starts)) {
            // The like patterns append wildcards to the value's text, and null becomes "".
            // Example: contains with "ab" gives '%ab%'.
            o = criteriaBuilder.like(root.<String>get(fieldName), (v == null ? "" : v.toString()) + "%");
        } else if (queryType.equals(QueryType.ends)) {
            o = criteriaBuilder.like(root.<String>get(fieldName), "%" + (v == null ? "" : v.toString()));
        } else if (queryType.equals(QueryType.contains)) {
            o = criteriaBuilder.like(root.<String>get(fieldName), "%" + (v == null ? "" : v.toString()) + "%");
        } else if (queryType.equals(QueryType.lte)) {
            // The range types cast the value to Comparable, so it must be comparable with the
            // attribute's type.
            o = criteriaBuilder.lessThanOrEqualTo(root.get(fieldName), (Comparable) v);
        } else if (queryType.equals(QueryType.lt)) {
            o = criteriaBuilder.lessThan(root.get(fieldName), (Comparable) v);
        } else if (queryType.equals(QueryType.gte)) {
            o = criteriaBuilder.greaterThanOrEqualTo(root.get(fieldName), (Comparable) v);
        } else if (queryType.equals(QueryType.gt)) {
            o = criteriaBuilder.greaterThan(root.get(fieldName), (Comparable) v);
        } else if (queryType.equals(QueryType.in)) {
            // The value is added as a single element of the in list.
            o = criteriaBuilder.in(root.get(fieldName)).value(v);
        } else if (queryType.equals(QueryType.ne)) {
            o = criteriaBuilder.notEqual(root.get(fieldName), v);
        } else if (queryType.equals(QueryType.isnull)) {
            // isnull and notnull ignore the value. The emptiness gate in addFieldPredicate still
            // applies to them unless includeNullValue is set.
            o = criteriaBuilder.isNull(root.get(fieldName));
        } else if (queryType.equals(QueryType.notnull)) {
            o = criteriaBuilder.isNotNull(root.get(fieldName));
        }
        return o;
    }
}
