/*
 * Writes one info log line per audit event, with the line chosen by the event type. Before that,
 * each meta item's before and after values are filled by reading the named property from the old
 * and new data objects. Subclasses can override the per-type methods, which receive the data cast
 * to T.
 */
package com.dallalix.kidp.base.web.audit.impl;

import com.alibaba.fastjson.JSON;
import com.dallalix.kidp.base.data.common.audit.support.AuditContext;
import com.dallalix.kidp.base.data.common.audit.support.AuditMeta;
import com.dallalix.kidp.base.data.common.audit.support.AuditMetaItem;
import com.dallalix.kidp.base.data.common.audit.support.AuditType;
import com.dallalix.kidp.base.web.audit.event.AuditEvent;
import com.dallalix.kidp.base.web.audit.service.AuditLog;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 默认的审计日志处理
 *
 * @param <T> 审计数据类型
 */
public class DefaultAuditLog<T> implements AuditLog {

    private static final Logger log = LoggerFactory.getLogger(DefaultAuditLog.class);

    @Override
    public void log(AuditEvent auditEvent) {
        populateMetaColumnValues(auditEvent);
        // These checks are independent; an event whose type is none of the four still has its meta
        // populated but produces no log line.
        if (AuditType.ACCESS.equals(auditEvent.getType())) {
            logAccess(auditEvent.getAuditContext());
        }
        if (AuditType.INSERT.equals(auditEvent.getType())) {
            logInsert((T) auditEvent.getNewData(), auditEvent.getAuditContext(), auditEvent.getAuditMeta());
        }
        if (AuditType.UPDATE.equals(auditEvent.getType())) {
            logUpdate((T) auditEvent.getOldData(), (T) auditEvent.getNewData(), auditEvent.getAuditContext(), auditEvent.getAuditMeta());
        }
        if (AuditType.DELETE.equals(auditEvent.getType())) {
            logDelete((T) auditEvent.getOldData(), auditEvent.getAuditContext(), auditEvent.getAuditMeta());
        }
    }

    /**
     * This line carries no meta JSON because ACCESS events carry no data objects and their meta
     * items are never filled.
     */
    protected void logAccess(AuditContext auditContext) {
        log.info("User {}@{} ACCESS {} {}-{},{}", auditContext.getUserId(), auditContext.getIp(),
                auditContext.getUrl(),
                auditContext.getModule(), auditContext.getFunction(),
                auditContext.getParsedMessage());
    }

    protected void logDelete(T oldData, AuditContext auditContext, AuditMeta auditMeta) {
        // Assert.notNull throws IllegalArgumentException and no line is written; in the listener's
        // loop that exception also stops later loggers for this event.
        Assert.notNull(oldData, "oldData must not be null");
        log.info("User {}@{} DELETE {} {}-{}: {},{}", auditContext.getUserId(), auditContext.getIp(),
                auditContext.getUrl(), auditContext.getModule(),
                auditContext.getFunction(), JSON.toJSONString(auditMeta),
                auditContext.getParsedMessage());
    }

    protected void logUpdate(T oldData,
                             T newData,
                             AuditContext auditContext, AuditMeta auditMeta) {
        // Both sides must be present, because the meta JSON already holds the before and after
        // values taken from them.
        Assert.notNull(oldData, "oldData must not be null");
        Assert.notNull(newData, "newData must not be null");
        log.info("User {}@{} UPDATE {} {}-{}: {},{}", auditContext.getUserId(), auditContext.getIp(),
                auditContext.getUrl(), auditContext.getModule(),
                auditContext.getFunction(), JSON.toJSONString(auditMeta),
                auditContext.getParsedMessage());
    }

    protected void logInsert(T newData, AuditContext auditContext, AuditMeta auditMeta) {
        // Only newData is required; its property values are already copied into the meta items as
        // after values.
        Assert.notNull(newData, "newData must not be null");
        log.info("User {}@{} INSERT {} {}-{}: {},{}", auditContext.getUserId(), auditContext.getIp(),
                auditContext.getUrl(), auditContext.getModule(),
                auditContext.getFunction(), JSON.toJSONString(auditMeta),
                auditContext.getParsedMessage());

    }

    /**
     * INSERT fills only after values, DELETE only before values, UPDATE both, and ACCESS leaves
     * the items unchanged. BeanUtils.getProperty returns the value as a String; for example, with
     * field "name" and new data whose name is abc, afterValue becomes "abc".
     */
    protected void populateMetaColumnValues(AuditEvent auditEvent) {
        for (AuditMetaItem item : auditEvent.getAuditMeta().getAuditMetaItemList()) {
            try {
                if (AuditType.INSERT.equals(auditEvent.getType())) {
                    item.setAfterValue(BeanUtils.getProperty(auditEvent.getNewData(), item.getField()));
                }
                if (AuditType.UPDATE.equals(auditEvent.getType())) {
                    item.setAfterValue(BeanUtils.getProperty(auditEvent.getNewData(), item.getField()));
                    item.setBeforeValue(BeanUtils.getProperty(auditEvent.getOldData(), item.getField()));
                }
                if (AuditType.DELETE.equals(auditEvent.getType())) {
                    item.setBeforeValue(BeanUtils.getProperty(auditEvent.getOldData(), item.getField()));
                }
            } catch (Exception e) {
                // A failed read is logged and the loop moves on, so one bad field name does not
                // stop the other items.
                log.error("error to get properties: {} ", e);
            }
        }
    }


}
