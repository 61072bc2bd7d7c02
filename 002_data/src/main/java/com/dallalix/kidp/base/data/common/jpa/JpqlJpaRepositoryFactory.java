/*
 * Spring Data JPA repository factory that keeps the default query lookup but wraps it in a
 * WrapperQueryLookupStrategy. The JpqlQuerySupport given to the constructor is handed to that
 * wrapper. Repository query methods can then resolve to SQL-backed queries as well as the standard
 * derived or declared ones.
 */
package com.dallalix.kidp.base.data.common.jpa;

import com.dallalix.kidp.base.data.common.jpql.JpqlQuerySupport;

import java.util.Optional;

import javax.persistence.EntityManager;

import org.springframework.data.jpa.repository.support.JpaRepositoryFactory;
import org.springframework.data.repository.query.QueryLookupStrategy;
import org.springframework.data.repository.query.QueryMethodEvaluationContextProvider;

/**
 * 通用jpal实体存储库默认工厂
 * 
 *
 */
public class JpqlJpaRepositoryFactory extends JpaRepositoryFactory {

	private JpqlQuerySupport jpqlQuerySupport;
	
	/**
	 * 构造方法
	 * @param entityManager
	 * @param jpqlQuerySupport
	 */
	public JpqlJpaRepositoryFactory(EntityManager entityManager, JpqlQuerySupport jpqlQuerySupport) {
		super(entityManager);
		this.jpqlQuerySupport = jpqlQuerySupport;
	}
	
	@Override
	protected Optional<QueryLookupStrategy> getQueryLookupStrategy(QueryLookupStrategy.Key key, QueryMethodEvaluationContextProvider evaluationContextProvider) {
		// The default strategy Optional is unwrapped with get(), so it must be present or a
		// NoSuchElementException is thrown; the query support is set before the wrapper is
		// returned.
		WrapperQueryLookupStrategy wrapperQueryLookupStrategy = new WrapperQueryLookupStrategy(super.getQueryLookupStrategy(key, evaluationContextProvider).get());
		wrapperQueryLookupStrategy.setQuerySupport(this.jpqlQuerySupport);
		return Optional.of(wrapperQueryLookupStrategy);
	}
	
}
