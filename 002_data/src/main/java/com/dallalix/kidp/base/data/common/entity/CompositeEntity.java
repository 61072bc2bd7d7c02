package com.dallalix.kidp.base.data.common.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;

/**
 * Entity base whose Long id comes from CompositeIdentifierGenerator: a sequence on Oracle, identity
 * elsewhere.
 */
@Getter
@Setter
@MappedSuperclass
public abstract class CompositeEntity extends AbstractEntity {

    @Id
    @GeneratedValue(generator = "compositeIdentifierGenerator")
    @GenericGenerator(name = "compositeIdentifierGenerator",
            strategy = "com.dallalix.kidp.base.data.common.id.CompositeIdentifierGenerator")
    private Long id;
}
