/*
 * Base repository for Long-keyed entities, combining Spring Data CRUD, specification queries and
 * JPQL helpers.
 */
package com.dallalix.kidp.base.data.common.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * 
 * jpa repository <br>
 */
@NoRepositoryBean
public interface BaseJpaRepository<T> extends JpaRepository<T, Long>, JpaSpecificationExecutor<T>, JpqlQueryRepository {

    /**
     * 替代findOne(Id)
     */
    default T findOne(Long entityId) {
        Optional<T> one = findById(entityId);
        // Yields null instead of an Optional when no row has that id.
        return one.orElse(null);
    }

    default <S extends T> List<S> saveAndFlush(Iterable<S> entities) {
        List<S> s = saveAll(entities);
        // Flushes so the saved rows reach the database before returning.
        flush();
        return s;
    }
}
