/*
 * Query lookup strategy that sends SqlCall-annotated repository methods to JpqlRepositoryQuery and
 * others to the wrapped Spring Data strategy. If the wrapped strategy throws while resolving, the
 * method also becomes a JpqlRepositoryQuery. That query then needs a statement named after the
 * repository namespace and the method.
 */
package com.dallalix.kidp.base.data.common.jpa;

import com.dallalix.kidp.base.data.common.jpql.JpqlQuerySupport;

import java.lang.reflect.Method;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.data.projection.ProjectionFactory;
import org.springframework.data.repository.core.NamedQueries;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.query.QueryLookupStrategy;
import org.springframework.data.repository.query.RepositoryQuery;

/**
 * 包装查询查找策略，优先jpql查找
 * 
 *
 */
public class WrapperQueryLookupStrategy implements QueryLookupStrategy {

	protected QueryLookupStrategy strategy;
	
	protected JpqlQuerySupport querySupport;
	
	public WrapperQueryLookupStrategy(final QueryLookupStrategy strategy) {
		this.strategy = strategy;
	}
	
	/**
	 * Must be called before resolveQuery, since every JpqlRepositoryQuery built here receives this
	 * support and uses its parser in its constructor.
	 */
	public void setQuerySupport(JpqlQuerySupport jpqlQuerySupport) {
		this.querySupport = jpqlQuerySupport;
	}

	/**
	 * 解析查询
	 * @see org.springframework.data.repository.query.QueryLookupStrategy#resolveQuery(java.lang.reflect.Method, org.springframework.data.repository.core.RepositoryMetadata, org.springframework.data.projection.ProjectionFactory, org.springframework.data.repository.core.NamedQueries)
	 */
	@Override
	public RepositoryQuery resolveQuery(Method method, RepositoryMetadata metadata, ProjectionFactory factory, NamedQueries namedQueries) {
		
		SqlCall sqlCall = AnnotationUtils.findAnnotation(method, SqlCall.class);
		
		if (sqlCall != null) { // jpql查找
			return new JpqlRepositoryQuery(method, metadata, factory, this.querySupport);
		}
		
		// Any exception from the standard lookup sends the method to SQL resolution instead; if no
		// matching statement exists, the JpqlRepositoryQuery constructor raises BadQueryException.
		try {
			return this.strategy.resolveQuery(method, metadata, factory, namedQueries);
		} catch (Exception e) { // 其他查找
			return new JpqlRepositoryQuery(method, metadata, factory, this.querySupport);
		}
		
	}

}
