package com.dallalix.kidp.base.web.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * endpoints.ip-counter: enabled (read by ConditionalOnIpCounter) and the most client IPs counted.
 */
@Data
@ConfigurationProperties(prefix = "endpoints.ip-counter")
public class IpCounterConfig {

	private boolean enabled = true;

	private int capacity = 1000;

}
