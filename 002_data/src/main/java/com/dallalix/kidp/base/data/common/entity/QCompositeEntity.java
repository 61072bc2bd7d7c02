/*
 * Querydsl query type for CompositeEntity, used to build type-safe query paths. The inherited
 * audit and version paths are taken from a QAbstractEntity bound to this path, while id is created
 * here. A shared static instance uses the variable name compositeEntity. The three constructors
 * build the root from a variable name, from an existing path's type and metadata, or from path
 * metadata.
 */
package com.dallalix.kidp.base.data.common.entity;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Date;

/**
 * QCompositeEntity is a Querydsl query type for CompositeEntity
 */
public class QCompositeEntity extends EntityPathBase<CompositeEntity> {

	private static final long serialVersionUID = -919272216L;

	public static final QCompositeEntity compositeEntity = new QCompositeEntity("compositeEntity");

	/**
	 * Must be declared before the fields that read from it, because field initializers run in
	 * order and those fields would otherwise see null.
	 */
	public final QAbstractEntity _super = new QAbstractEntity(this);

	public final StringPath createdBy = _super.createdBy;

	public final DateTimePath<Date> createdTime = _super.createdTime;

	/**
	 * Created on this type rather than taken from _super, so id belongs to this path directly.
	 */
	public final NumberPath<Long> id = createNumber("id", Long.class);

	public final StringPath updatedBy = _super.updatedBy;

	public final DateTimePath<Date> updatedTime = _super.updatedTime;

	public final NumberPath<Long> version = _super.version;

	public QCompositeEntity(String variable) {
		super(CompositeEntity.class, PathMetadataFactory.forVariable(variable));
	}

	public QCompositeEntity(Path<? extends CompositeEntity> path) {
		super(path.getType(), path.getMetadata());
	}

	public QCompositeEntity(PathMetadata metadata) {
		super(CompositeEntity.class, metadata);
	}

}
