/*
 * JPA entity used by the web tests: a named item with an optional parent id and a quantity that
 * audit records label.
 */
package com.dallalix.kidp.test.web;

import com.dallalix.kidp.base.data.common.audit.support.AuditField;
import com.dallalix.kidp.base.data.common.entity.CompositeEntity;

import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
public class Item extends CompositeEntity {
    private String name;
    private Long parentId;
    @AuditField(label = "数量")
    private Integer qty;
}
