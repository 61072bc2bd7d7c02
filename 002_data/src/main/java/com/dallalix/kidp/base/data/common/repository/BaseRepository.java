/*
 * Extends the base repository with Querydsl predicate queries.
 */
package com.dallalix.kidp.base.data.common.repository;

import com.querydsl.jpa.impl.JPAQueryFactory;

import org.springframework.data.querydsl.QuerydslPredicateExecutor;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * 
 * jpa repository <br>
 */
@NoRepositoryBean
public interface BaseRepository<T> extends BaseJpaRepository<T>, QuerydslPredicateExecutor<T> {

    @Deprecated
    default JPAQueryFactory jpaQueryFactory() {
        // Creates a fresh factory on each call, bound to the entity manager that entityManager()
        // finds by reflection.
        return new JPAQueryFactory(entityManager());
    }

}
