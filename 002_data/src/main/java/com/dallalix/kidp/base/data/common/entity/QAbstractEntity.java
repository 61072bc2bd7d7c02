/*
 * Gives Querydsl typed paths for the fields AbstractEntity declares, so queries can use createdBy,
 * createdTime, updatedBy, updatedTime and version in type-checked predicates and orderings. Each
 * path is created against this instance's root, so the same fields resolve under whatever variable
 * or parent path the constructor received.
 */
package com.dallalix.kidp.base.data.common.entity;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BeanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Date;

/**
 * QAbstractEntity is a Querydsl query type for AbstractEntity
 */
public class QAbstractEntity extends EntityPathBase<AbstractEntity> {

	private static final long serialVersionUID = 1445621183L;

	/**
	 * A ready root whose variable is "abstractEntity"; a query needing a second alias builds
	 * another instance.
	 */
	public static final QAbstractEntity abstractEntity = new QAbstractEntity("abstractEntity");

	public final StringPath createdBy = createString("createdBy");

	public final DateTimePath<Date> createdTime = createDateTime("createdTime", Date.class);

	public final StringPath updatedBy = createString("updatedBy");

	public final DateTimePath<Date> updatedTime = createDateTime("updatedTime", Date.class);

	public final NumberPath<Long> version = createNumber("version", Long.class);

	/**
	 * Binds the inherited fields to a subtype's root, so they resolve against its alias.
	 */
	public QAbstractEntity(BeanPath<? extends AbstractEntity> entity) {
		super(entity.getType(), entity.getMetadata());
	}

	public QAbstractEntity(String variable) {
		super(AbstractEntity.class, PathMetadataFactory.forVariable(variable));
	}

	public QAbstractEntity(Path<? extends AbstractEntity> path) {
		super(path.getType(), path.getMetadata());
	}

	/**
	 * Keeps the given metadata but fixes the type to AbstractEntity, whereas the Path constructor
	 * takes the path's own type.
	 */
	public QAbstractEntity(PathMetadata metadata) {
		super(AbstractEntity.class, metadata);
	}

}
