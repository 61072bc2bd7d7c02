/*
 * Implements BaseService for any entity type by passing each operation to the injected
 * BaseJpaRepository, so a subclass needs only a repository bean that Spring can match to its
 * entity type. Paging and filtering arguments go through unchanged.
 */
package com.dallalix.kidp.base.data.common.service.impl;

import com.dallalix.kidp.base.data.common.repository.BaseJpaRepository;
import com.dallalix.kidp.base.data.common.repository.BaseRepository;
import com.dallalix.kidp.base.data.common.service.BaseService;
import com.querydsl.core.types.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;

public class BaseServiceImpl<T> implements BaseService<T> {

    @Autowired
    protected BaseJpaRepository<T> dao;

    @Override
    public T findById(Long id) {
        // Calling get() on the repository's result is what turns a missing id into an exception
        // instead of a null return.
        return dao.findById(id).get();
    }

    @Override
    public void save(T t) {
        dao.save(t);
    }

    @Override
    public void delete(Long id) {
        dao.deleteById(id);
    }

    @Override
    public Page<T> findAll(Pageable pageRequest) {
        return dao.findAll(pageRequest);
    }

    @Override
    public Page<T> findAll(Example<T> example, Pageable pageRequest) {
        return dao.findAll(example, pageRequest);
    }

    @Override
    public Page<T> findAll(Specification<T> specification, Pageable pageable) {
        return dao.findAll(specification, pageable);
    }

    @Deprecated
    @Override
    public Page<T> findPage(Predicate predicate, Pageable pageRequest) {
        // Querydsl predicates work only when the injected repository also implements
        // BaseRepository. Any other repository makes this method throw IllegalArgumentException,
        // naming the repository class.
        if (dao instanceof BaseRepository) {
            return ((BaseRepository) dao).findAll(predicate, pageRequest);
        }
        throw new IllegalArgumentException("query dsl is not supported for " + dao.getClass().getName());
    }
}
