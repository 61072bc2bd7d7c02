package com.dallalix.kidp.base.data.common.audit.support;

import java.util.Map;

import lombok.Data;

import org.apache.velocity.VelocityContext;

/**
 * What one audited request holds: who, from where, what it called and how it was answered. context
 * carries the variables the audit message template is rendered over.
 */
@Data
public class AuditContext {

    private AuditUser auditUser;

    private String userId;

    private String ip;

    private String url;

    private String requestMethod;

    private String source;

    private String requestMessage;

    private Class controllerClass;

    private Map<String, Object> operate;

    private String module;

    private String function;

    private String message;

    private String parsedMessage;

    private Integer responseRawStatus;

    private Integer responseStatus;

    private String responseCode;

    private String responseMessage;

    private Long responseTime;

    private VelocityContext context = new VelocityContext();
}
