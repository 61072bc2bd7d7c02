package com.dallalix.kidp.base.data.common.entity;

import com.dallalix.kidp.base.data.common.IdAware;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EntityListeners;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedBy;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * Mapped superclass of entities: the audited fields named in DataConstant.DEFAULT_AUDIT_FIELDS_NAME,
 * filled by Spring Data auditing, and the optimistic-lock version, in the columns named in
 * DataConstant.DEFAULT_AUDIT_TABLE_FIELDS_NAME. Subclasses hold the id.
 */
@Getter
@Setter
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
public abstract class AbstractEntity implements IdAware<Long> {

    @CreatedBy
    @Column(name = "created_by")
    private String createdBy;

    @CreatedDate
    @Column(name = "created_time")
    private Date createdTime;

    @LastModifiedBy
    @Column(name = "updated_by")
    private String updatedBy;

    @LastModifiedDate
    @Column(name = "updated_time")
    private Date updatedTime;

    @Version
    private Long version;
}
