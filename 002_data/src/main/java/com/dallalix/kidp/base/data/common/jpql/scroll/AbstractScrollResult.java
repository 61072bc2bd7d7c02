/*
 * Wraps a Hibernate ScrollableResults so callers step through rows with next and release the
 * cursor with close, both of which pass straight through; subclasses keep the result class and
 * entity manager at hand to build the value for the current row.
 */
package com.dallalix.kidp.base.data.common.jpql.scroll;

import javax.persistence.EntityManager;

import org.hibernate.ScrollableResults;

/**
 * A scroll over Hibernate's results; subclasses turn the current row into the result class.
 */
public abstract class AbstractScrollResult implements ScrollResult<Object> {

	protected final ScrollableResults scrollableResults;

	protected final Class resultClass;

	protected final EntityManager entityManager;

	public AbstractScrollResult(ScrollableResults scrollableResults, Class resultClass, EntityManager entityManager) {
		this.scrollableResults = scrollableResults;
		this.resultClass = resultClass;
		this.entityManager = entityManager;
	}

	@Override
	public boolean next() {
		return scrollableResults.next();
	}

	@Override
	public void close() {
		scrollableResults.close();
	}
}
