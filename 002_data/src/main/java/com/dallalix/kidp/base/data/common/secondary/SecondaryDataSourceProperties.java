package com.dallalix.kidp.base.data.common.secondary;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * spring.datasource.secondary: one data source with its JPA settings per server key.
 */
@Data
@ConfigurationProperties(prefix = "spring.datasource.secondary")
public class SecondaryDataSourceProperties {

    private boolean enabled;

    private Map<String, JpaDatasourceProperties> servers = new LinkedHashMap<>();
}
