/*
 * Builds a JPA Criteria Specification from a query object's bean properties named
 * f_<type>_<field>. Each value is compared with the entity attribute <field> through
 * addFieldPredicate. All collected predicates are combined with and, and a property whose value is
 * null or empty adds nothing.
 */
package com.dallalix.kidp.base.data.common.query;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.jpa.domain.Specification;

/**
 * <p>类名称： 基于{@link Specification}实现的过滤接口 </p>
 * @see Specification
 */

public interface SpecificationQuerySupport<T> {
    /**
     * 按 f_&lt;QueryType>_field 形式的属性构建查询条件
     */
    default Specification<T> toSpecification() {

        return new DefaultSpecification<T>() {
            @Override
            public Predicate toPredicate(Root<T> root, CriteriaQuery<?> criteriaQuery, CriteriaBuilder criteriaBuilder) {
                Optional<PropertyDescriptor[]> propertyDescriptors = Optional.ofNullable(BeanUtils.getPropertyDescriptors(SpecificationQuerySupport.this.getClass()));

                List<Predicate> predicates = new ArrayList<>();
                propertyDescriptors.ifPresent(paramPropertyDescriptors -> {
                    for (PropertyDescriptor propertyDescriptor : paramPropertyDescriptors) {
                        String name = propertyDescriptor.getName();
                        // Takes the text after the first "f_" in the name; names without "f_" give
                        // "" and are skipped by the check below.
                        String operate = StringUtils.substringAfter(name, "f_");
                        if (operate.contains("_")) {
                            String[] result = StringUtils.split(operate, "_");
                            // An unknown type segment throws IllegalArgumentException when the
                            // query runs, not when the Specification is created.
                            QueryType queryType = QueryType.valueOf(result[0]);
                            String fieldName = result[1];
                            // The value of f_<type>_<field> is compared with the entity's
                            // <field>. includeNullValue is always false here, and no SubMatchers
                            // are passed.
                            BeanMap values = new BeanMap(SpecificationQuerySupport.this) {
                                @Override
                                public Object get(Object key) {
                                    // addFieldPredicate reads the value by the entity field name,
                                    // so this maps that key to the f_ property. Example: asking
                                    // for "age" returns the value of f_gte_age.
                                    return super.get(fieldName.equals(key) ? name : key);
                                }
                            };
                            addFieldPredicate(root, criteriaBuilder, predicates, queryType, fieldName, values, null, null, false);
                        }
                    }
                });
                // All predicates are ANDed, and an empty list leaves no restriction. This replaces
                // any restriction already set on the query.
                return criteriaQuery.where(predicates.toArray(new Predicate[predicates.size()])).getRestriction();
            }
        };
    }
}
