/*
 * Collects audit entries in a list that starts empty. append adds one item and returns the same
 * object, so calls can be chained like the Lombok chained setters.
 */
package com.dallalix.kidp.base.data.common.audit.support;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 审计日志信息对象
 */
@Data
@Accessors(chain = true)
public class AuditMeta {

    private List<AuditMetaItem> auditMetaItemList = new ArrayList<>();


    public AuditMeta append(AuditMetaItem auditMetaItem) {
        auditMetaItemList.add(auditMetaItem);
        return this;
    }

    public static AuditMeta newAuditMeta() {
        return new AuditMeta();
    }

}
