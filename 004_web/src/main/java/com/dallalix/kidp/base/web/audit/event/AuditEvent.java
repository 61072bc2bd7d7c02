package com.dallalix.kidp.base.web.audit.event;

import com.dallalix.kidp.base.data.common.audit.support.AuditContext;
import com.dallalix.kidp.base.data.common.audit.support.AuditMeta;
import com.dallalix.kidp.base.data.common.audit.support.AuditType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.velocity.VelocityContext;

/**
 * 事件定义
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AuditEvent {
	public AuditEvent(AuditType type, AuditContext auditContext){
		this.type = type;
		try {
			// Takes a property copy of the caller's context; if copying fails, an empty context is
			// used, so the event never holds the caller's instance or its variables.
			this.auditContext = (AuditContext) BeanUtils.cloneBean(auditContext);
			// The template variables are copied too, so the listener's writes stay in this event.
			this.auditContext.setContext((VelocityContext) auditContext.getContext().clone());
		} catch (Exception e) {
			this.auditContext = new AuditContext();
		}
		this.auditMeta = AuditMeta.newAuditMeta();
	}

	private AuditType type;
	private Object newData;
	private Object oldData;

	private AuditContext auditContext;
	private AuditMeta auditMeta;

}
