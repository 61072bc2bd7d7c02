/*
 * Binds spring.mvc.default-json-provider, a provider name that defaults to fastjson, with Lombok
 * generating the accessors.
 */
package com.dallalix.kidp.base.web.converter;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "spring.mvc")
public class MvcConfig {
	private String defaultJsonProvider = JsonProviderEnum.FASTJSON.getName();
}
