/*
 * Lists the kinds of audited operation. Each constant is paired with a description string held in
 * a private field.
 */
package com.dallalix.kidp.base.data.common.audit.support;

/**
 * 操作类型
 */
public enum AuditType {

    INSERT("插入"),
    UPDATE("更新"),
    DELETE("删除"),
    SEARCH("查询"),
    ACCESS("访问");

    private String description;

    AuditType(String description) {
        this.description = description;
    }
}
