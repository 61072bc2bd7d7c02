package com.dallalix.kidp.base.web.audit.service;

import com.dallalix.kidp.base.web.audit.event.AuditEvent;

public interface AuditLog {
	/**
	 * 记录审计事件日志
	 * 
	 * @param auditEvent
	 */
	void log(AuditEvent auditEvent);

	/**
	 * 判断是否处理该审计记录
	 * 
	 * @param auditEvent
	 * @return
	 */
	default boolean accept(AuditEvent auditEvent) {
		// Every event is accepted by default; override this to filter events before log is called.
		return true;
	}

}
