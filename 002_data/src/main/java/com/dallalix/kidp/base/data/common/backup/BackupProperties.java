/*
 * Binds the spring.data.backup.jdbc properties, and the enabled flag defaults to true here.
 */
package com.dallalix.kidp.base.data.common.backup;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "spring.data.backup.jdbc")
public class BackupProperties {
    private boolean enabled = true;
}
