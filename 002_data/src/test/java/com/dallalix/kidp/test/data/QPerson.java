/*
 * Querydsl path for Person with a static root named "person". name and age are created here, while
 * createdBy is taken from the composite base entity path, which is built with this path as its
 * parent.
 */
package com.dallalix.kidp.test.data;

import com.dallalix.kidp.base.data.common.entity.QCompositeEntity;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QPerson extends EntityPathBase<Person> {

    public static final QPerson person = new QPerson("person");

    public final QCompositeEntity _super = new QCompositeEntity(this);

    public final StringPath createdBy = _super.createdBy;

    public final StringPath name = createString("name");

    public final NumberPath<Integer> age = createNumber("age", Integer.class);

    public QPerson(String variable) {
        super(Person.class, PathMetadataFactory.forVariable(variable));
    }
}
