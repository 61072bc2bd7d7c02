/*
 * Registers a BackupDao over the application's JdbcTemplate and a BackupSupport built on that DAO.
 * Both exist only when spring.data.backup.jdbc.enabled is set to true.
 */
package com.dallalix.kidp.base.data.common.backup;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
@ConditionalOnProperty(
        prefix = "spring.data.backup.jdbc", value = "enabled",
        havingValue = "true"
)
public class BackupConfiguration {

    @Bean
    @Primary
    public BackupSupport backupSupport(BackupDao backupDao) {
        return new BackupSupport(backupDao);
    }

    @Bean
    @Primary
    public BackupDao backupDao(JdbcTemplate jdbcTemplate) {
        return new BackupDao(jdbcTemplate);
    }
}
