package com.dallalix.kidp.base.data.common.service;

import com.querydsl.core.types.Predicate;

import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;

/**
 * service基类，方便扩展
 *
 * @param <T> 实体类
 */
public interface BaseService<T> {

    /**
     * 通过id获取实体,无则会抛错
     *
     * @param id 主键
     * @return 实体
     */
    T findById(Long id);

    /**
     * 创建/更新
     *
     * @param t 实体
     */
    void save(T t);

    /**
     * 删除
     *
     * @param id 主键
     */
    void delete(Long id);

    /**
     * 获取分页数据
     *
     * @param pageRequest 分页
     * @return 分页数据
     */
    Page<T> findAll(Pageable pageRequest);

    /**
     * 按实体指定字段搜索,获取分页
     *
     * @param example     实体,指定要搜索的字段与搜索关键词
     * @param pageRequest 分页
     * @return 分页数据
     */
    Page<T> findAll(Example<T> example, Pageable pageRequest);

    /**
     * 按条件搜索,获取分页
     *
     * @param specification 条件
     * @param pageable      分页
     * @return 分页数据
     */
    Page<T> findAll(Specification<T> specification, Pageable pageable);

    /**
     * Deprecated Querydsl paging. BaseServiceImpl throws IllegalArgumentException unless its
     * repository is a BaseRepository.
     */
    @Deprecated
    Page<T> findPage(Predicate predicate, Pageable pageRequest);
}
