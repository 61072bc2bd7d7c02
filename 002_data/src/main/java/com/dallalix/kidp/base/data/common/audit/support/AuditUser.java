package com.dallalix.kidp.base.data.common.audit.support;

import lombok.Data;

/**
 * The user an audit record is written for.
 */
@Data
public class AuditUser {

    private String id;

    private String name;

    private String username;

    private String departmentCode;

    private String departmentName;
}
