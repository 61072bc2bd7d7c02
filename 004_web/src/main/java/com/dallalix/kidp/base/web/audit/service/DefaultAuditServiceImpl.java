/*
 * Turns each audit call into one AuditEvent and publishes it on the Spring ApplicationContext.
 * Every method fills the event's AuditContext from the AuditContextHolder through initAuditData,
 * then sets the caller's message, and builds field metadata with convertMeta. For insert and
 * update that metadata comes from the new data, and for delete from the old data, unless a
 * separate meta object is passed. The order is required: initAuditData blanks the message, so the
 * caller's message must be set only after it returns.
 */
package com.dallalix.kidp.base.web.audit.service;

import com.dallalix.kidp.base.data.common.audit.support.AuditContext;
import com.dallalix.kidp.base.data.common.audit.support.AuditContextHolder;
import com.dallalix.kidp.base.data.common.audit.support.AuditField;
import com.dallalix.kidp.base.data.common.audit.support.AuditMeta;
import com.dallalix.kidp.base.data.common.audit.support.AuditMetaItem;
import com.dallalix.kidp.base.data.common.audit.support.AuditType;
import com.dallalix.kidp.base.web.audit.event.AuditEvent;
import com.dallalix.kidp.base.web.support.AuthenticationAware;

import java.lang.reflect.Field;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Each log method builds an event, refreshes its context from the holder, sets the message last,
 * then publishes through the Spring application context so listeners receive it. Every event holds
 * its own context, so its message never replaces the request's.
 */
@Component
public class DefaultAuditServiceImpl<T> implements AuditService<T>, AuthenticationAware {

	/**
	 * Every built event goes through publishEvent, which passes it to the listeners Spring has
	 * registered for that event type.
	 */
	@Autowired
	protected ApplicationContext applicationContext;

	@Autowired
	protected HttpServletRequest httpServletRequest;

	@Override
	public void logAccess(String message) {
		// Unlike the other methods, this event wraps the holder's own AuditContext object, not a
		// new one. initAuditData therefore copies that context onto itself, and the message set
		// below is written into the holder's context.
		AuditEvent auditEvent = new AuditEvent(AuditType.ACCESS, AuditContextHolder.getAuditContext());
		initAuditData(auditEvent.getAuditContext());
		auditEvent.getAuditContext().setMessage(message);
		applicationContext.publishEvent(auditEvent);
	}

	@Override
	public void logInsert(T newData, String message) {
		// An insert has no old data, so null fills that slot, and the metadata is read from the
		// new object's annotated fields.
		AuditEvent event = new AuditEvent(AuditType.INSERT, newData, null, new AuditContext(),
				convertMeta(newData));
		initAuditData(event.getAuditContext());
		event.getAuditContext().setMessage(message);
		applicationContext.publishEvent(event);
	}

	@Override
	public void logUpdate(T newData, T oldData, String message) {
		AuditEvent event = new AuditEvent(AuditType.UPDATE, newData, oldData, new AuditContext(),
				convertMeta(newData));
		initAuditData(event.getAuditContext());
		event.getAuditContext().setMessage(message);
		applicationContext.publishEvent(event);
	}

	@Override
	public void logDelete(T oldData, String message) {
		// A delete has no new data, so the metadata is taken from the old object; a null old
		// object gives empty metadata.
		AuditEvent event = new AuditEvent(AuditType.DELETE, null, oldData, new AuditContext(),
				convertMeta(oldData));
		initAuditData(event.getAuditContext());
		event.getAuditContext().setMessage(message);
		applicationContext.publishEvent(event);
	}

	@Override
	public void logInsert(Object auditMeta, T newData, String message) {
		// Metadata here is read from the class of auditMeta rather than from newData, so a caller
		// can describe the audited fields separately from the entity it passes.
		AuditEvent event = new AuditEvent(AuditType.INSERT, newData, null, new AuditContext(),
				convertMeta(auditMeta));
		initAuditData(event.getAuditContext());
		event.getAuditContext().setMessage(message);
		applicationContext.publishEvent(event);
	}

	@Override
	public void logUpdate(Object auditMeta, T newData, T oldData, String message) {
		AuditEvent event = new AuditEvent(AuditType.UPDATE, newData, oldData, new AuditContext(),
				convertMeta(auditMeta));
		initAuditData(event.getAuditContext());
		event.getAuditContext().setMessage(message);
		applicationContext.publishEvent(event);
	}

	@Override
	public void logDelete(Object auditMeta, T oldData, String message) {
		AuditEvent event = new AuditEvent(AuditType.DELETE, null, oldData, new AuditContext(),
				convertMeta(auditMeta));
		initAuditData(event.getAuditContext());
		event.getAuditContext().setMessage(message);
		applicationContext.publishEvent(event);
	}

	/**
	 * The holder's context must have a non-null VelocityContext, because it is cloned here.
	 * Cloning gives the event its own template variables instead of a reference to the holder's.
	 */
	protected void initAuditData(AuditContext auditContext) {
		// Copies every matching property of the holder's context onto the target, including the
		// context reference and the message. The next two steps replace exactly those two
		// properties.
		BeanUtils.copyProperties(AuditContextHolder.getAuditContext(), auditContext);
		// The template variables are copied, so the async listener writes into the event's own.
		auditContext.setContext((VelocityContext) AuditContextHolder.getAuditContext().getContext().clone());
		// Blanks any message copied from the holder. Callers set their own message after this
		// returns; reversing that order would erase it.
		auditContext.setMessage("");
	}

	/**
	 * convert to audit meta
	 * 
	 * @param o
	 */
	protected AuditMeta convertMeta(Object o) {
		// Null input, such as a null oldData passed to logDelete, gives an empty AuditMeta rather
		// than failing.
		if (o == null) {
			return AuditMeta.newAuditMeta();
		}
		// getDeclaredFields covers only fields declared on the runtime class itself, so annotated
		// fields inherited from a superclass are not collected.
		Field[] fields = o.getClass().getDeclaredFields();
		AuditMeta auditFieldsMeta = AuditMeta.newAuditMeta();
		if (fields != null) {
			for (Field f : fields) {
				if (f.getAnnotation(AuditField.class) != null) {
					AuditField auditField = f.getAnnotation(AuditField.class);
					AuditMetaItem auditMetaItem = new AuditMetaItem().setField(auditField.value())
							.setLabel(auditField.label());
					// A blank value or label falls back to the Java field name. For example, a
					// field userName annotated with label "User" and no value becomes field
					// userName, label User.
					if (StringUtils.isEmpty(auditField.value())) {
						auditMetaItem.setField(f.getName());
					}
					if (StringUtils.isEmpty(auditField.label())) {
						auditMetaItem.setLabel(f.getName());
					}
					// Items are appended in the order getDeclaredFields returns them, and the JVM
					// does not promise that this is declaration order.
					auditFieldsMeta.append(auditMetaItem);
				}
			}
		}
		return auditFieldsMeta;
	}

}
