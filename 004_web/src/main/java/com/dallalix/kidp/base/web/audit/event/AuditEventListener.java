/*
 * Handles each published AuditEvent off the caller's thread: it puts the old and new data and the
 * registered global variables into the event's template variables, renders the context message
 * with Velocity, then passes the event to every AuditLog bean that is not excluded by
 * configuration and that accepts it. Rendering happens before dispatch so each log implementation
 * can read the parsed message.
 */
package com.dallalix.kidp.base.web.audit.event;

import com.alibaba.fastjson.JSON;
import com.dallalix.kidp.base.data.common.audit.support.AuditContext;
import com.dallalix.kidp.base.web.audit.service.AuditConfig;
import com.dallalix.kidp.base.web.audit.service.AuditLog;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class AuditEventListener {

    private static final Logger log = LoggerFactory.getLogger(AuditEventListener.class);

    @Autowired
    private AuditConfig auditConfig;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private VelocityEngine velocityEngine;

    @Autowired
    private AuditParameterRegister auditParameterRegister;

    @EventListener
    @Async
    public void onAuditDataReceived(AuditEvent auditEvent) throws ClassNotFoundException {
        log.debug("received audit data: {}", JSON.toJSONString(auditEvent));
        log.debug("config: {}", JSON.toJSONString(auditConfig));
        Map<String, AuditLog> auditLogs = applicationContext.getBeansOfType(AuditLog.class);
        // 填充
        auditEvent.getAuditContext().getContext().put("old", auditEvent.getOldData());
        auditEvent.getAuditContext().getContext().put("new", auditEvent.getNewData());
        auditParameterRegister.apply(auditEvent.getAuditContext().getContext());
        // The message is rendered once and stored on the event's own context, which every logger
        // then shares.
        auditEvent.getAuditContext().setParsedMessage(parseMessage(auditEvent.getAuditContext()));
        List<String> excludes = new ArrayList<>();
        // The setting is a comma-separated list of bean names; for example " a, b" becomes ["a",
        // "b"] after trimming, and a null or empty setting excludes nothing.
        if (StringUtils.isNotEmpty(auditConfig.getExcludeBeans())) {
            excludes.addAll(Arrays.asList(StringUtils.split(auditConfig.getExcludeBeans(), ",")));
        }
        List<String> excludeBeans = excludes.stream().map(row -> StringUtils.trim(row)).collect(Collectors.toList());
        for (String name : auditLogs.keySet()) {
            if (excludeBeans.contains(name)) {
                continue;
            }
            AuditLog auditLog = auditLogs.get(name);
            // All loggers get the same event instance, so changes one logger makes to it are
            // visible to the loggers that run after it.
            if (auditLog.accept(auditEvent)) {
                auditLog.log(auditEvent);
            }
        }
    }


    /**
     * Evaluates the message as an inline Velocity template against the context variables, with
     * "audit" as the log tag for template errors.
     */
    protected String parseMessage(AuditContext auditContext) {
        StringWriter stringWriter = new StringWriter();
        velocityEngine.evaluate(auditContext.getContext(), stringWriter, "audit",
                auditContext.getMessage());
        return stringWriter.getBuffer().toString();
    }


}
