/*
 * Keeps one AuditContext per thread in a ThreadLocal. A caller sets it and reads it later on the
 * same thread, then calls release so a pooled thread does not carry a stale context into its next
 * task.
 */
package com.dallalix.kidp.base.data.common.audit.support;

/**
 * 审计上下文保存
 */
public class AuditContextHolder {

    private AuditContextHolder() {
    }

    private static ThreadLocal<AuditContext> holder = new ThreadLocal<>();


    public static AuditContext getAuditContext() {
        return holder.get();
    }


    public static void setAuditContext(AuditContext auditContext) {
        holder.set(auditContext);
    }

    public static void release() {
        holder.remove();
    }
}
