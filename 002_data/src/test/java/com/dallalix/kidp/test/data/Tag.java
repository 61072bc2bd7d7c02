/*
 * Test JPA entity that adds a label column to whatever CompositeEntity maps.
 */
package com.dallalix.kidp.test.data;

import com.dallalix.kidp.base.data.common.entity.CompositeEntity;

import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
public class Tag extends CompositeEntity {
    private String label;
}
