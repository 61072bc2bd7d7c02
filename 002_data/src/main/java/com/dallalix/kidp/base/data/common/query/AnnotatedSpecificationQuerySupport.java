/*
 * Builds a JPA Criteria Specification from a query object's fields that carry
 * SpecificationMatcher. For each non-static, non-final declared field, the annotation's alias or
 * else the field name serves as both the entity attribute and the key for the value read through a
 * BeanMap of the query object. addFieldPredicate then adds at most one predicate per field. The
 * class-level QueryBySpecification chooses whether those predicates are joined with and, the
 * default when absent, or with or.
 */
package com.dallalix.kidp.base.data.common.query;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

/**
 * <p>类名称： 基于{@link Specification}实现的条件查询，支持{@link QueryBySpecification}和{@link SpecificationMatcher}</p>
 *
 * @see Specification
 * @see QueryBySpecification
 * @see SpecificationMatcher
 */
public interface AnnotatedSpecificationQuerySupport<T> extends SpecificationQuerySupport<T> {

	@Override
	default Specification<T> toSpecification() {

		return new DefaultSpecification<T>() {
			@Override
			public Predicate toPredicate(Root<T> root, CriteriaQuery<?> criteriaQuery, CriteriaBuilder criteriaBuilder) {
				// Read on every toPredicate call; a class without this annotation is treated as
				// and.
				final QueryBySpecification queryBySpecification = AnnotatedSpecificationQuerySupport.this.getClass().getAnnotation(QueryBySpecification.class);
				Optional<Field[]> fields = Optional.ofNullable(AnnotatedSpecificationQuerySupport.this.getClass().getDeclaredFields());

				List<Predicate> predicates = new ArrayList<>();
				fields.ifPresent(paramFields -> {
					for (Field f : paramFields) {
						if (!Modifier.isFinal(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) {

							Optional<SpecificationMatcher> specificationMatcher = Optional.ofNullable(f.getAnnotation(SpecificationMatcher.class));
							specificationMatcher.ifPresent(paramSpecification -> {
								// 优先级：SpecificationMatcher->Field
								String name = StringUtils.isNotEmpty(specificationMatcher.get().name()) ? specificationMatcher.get().name() : f.getName();
								QueryType queryType = specificationMatcher.get().matcher();
								SpecificationMatcher.SubMatcher[] subQuery = paramSpecification.subMatcher();
								// The BeanMap reads the value through the query object's getters
								// at predicate-building time, so current values are used each time
								// the Specification runs.
								addFieldPredicate(root, criteriaBuilder, predicates,
										queryType, name, new BeanMap(AnnotatedSpecificationQuerySupport.this), subQuery, specificationMatcher.get().subMatcherType(), specificationMatcher.get().includeNullValue());
							});
						}
					}
				});
				Predicate[] predicateList = predicates.toArray(new Predicate[predicates.size()]);
				boolean isAndQuery = (queryBySpecification == null || queryBySpecification.value() == LogicType.and);
				// where with an array ANDs its elements, while or wraps all predicates into one.
				// Example: A and B with or give where(or(A, B)). An empty list leaves no
				// restriction, and in every case this replaces any restriction already set on the
				// query.
				return criteriaQuery.where(((isAndQuery || predicateList.length == 0) ? predicateList : new Predicate[]{criteriaBuilder.or(predicateList)})).getRestriction();
			}
		};
	}

}
