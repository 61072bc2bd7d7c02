package com.dallalix.kidp.base.web.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Desc: Web反向代理配置.
 */
@Data
@ConfigurationProperties(prefix = "commons.web")
public class WebProxyConfig {

	private String proxyKey = "target-url";

	private Integer readTimeout;

	private Integer writeTimeout;

	private Integer connectTimeout;

	private boolean ignoreHttps;

	private boolean htmlUnescape;

	private List<String> headerBlacklist = new ArrayList<String>();

	/**
	 * Hosts /proxy may forward to; a target on any other host is refused with 403.
	 */
	private List<String> allowedHosts = new ArrayList<String>();

	/**
	 * Timeouts default to 30 and HTML unescaping to true; properties under commons.web override
	 * these.
	 */
	public WebProxyConfig() {
		this.readTimeout = 30;
		this.writeTimeout = 30;
		this.connectTimeout = 30;
		this.htmlUnescape = true;
	}

}
