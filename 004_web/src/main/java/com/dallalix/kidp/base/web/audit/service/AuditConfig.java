package com.dallalix.kidp.base.web.audit.service;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * commons.audit.exclude-beans: comma-separated names of AuditLog beans that skip every event.
 */
@Data
@ConfigurationProperties(prefix = "commons.audit")
public class AuditConfig {

	private String excludeBeans;

}
