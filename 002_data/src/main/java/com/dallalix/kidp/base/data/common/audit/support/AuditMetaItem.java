package com.dallalix.kidp.base.data.common.audit.support;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One audited field with its label and its values before and after the change.
 */
@Data
@Accessors(chain = true)
public class AuditMetaItem {

    private String field;

    private String label;

    private String beforeValue;

    private String afterValue;
}
