/*
 * Supplies the current auditor for Spring Data JPA auditing. It is registered only when no bean
 * named defaultAuditorAware exists, so an application can replace it by defining that bean.
 */
package com.dallalix.kidp.base.data.common;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.domain.AuditorAware;

/**
 * Jpa审计配置自动装配，提供默认实现
 */
@Configuration
@ConditionalOnMissingBean(name = "defaultAuditorAware")
public class JpaConfig implements AuditorAware<String> {

    private static final Logger log = LoggerFactory.getLogger(JpaConfig.class);

    @Override
    public Optional<String> getCurrentAuditor() {
        // Always returns the same fixed name, so every audited change is attributed to it no
        // matter which caller made it.
        return Optional.of("anonymous");
    }
}
